package com.evdador.iot.server.coap.core;

import com.evdador.coap.CoapPortHandle;
import com.evdador.coap.CoapRxMessage;
import com.evdador.coap.CoapTxMessage;
import com.evdador.coap.MessageCode;
import com.evdador.coap.OptionCode;
import com.evdador.iot.server.ContentDescriptor;
import com.evdador.iot.server.RequestMessage;
import com.evdador.reaction.Reactor;
import com.evdador.reaction.Signal;
import com.evdador.reaction.Signalable;

import java.util.ArrayList;
import java.util.List;

/** This class is used to handle incoming CoAP request messages which are 
 *  received using the message signaller within the associated port handle.
 *  It generates a corresponding request signal for asynchronously handling
 *  pending requests.
 */
public class CoapRequestHandler
    implements Signalable<CoapRxMessage>
{
    // Internal data items.
    private final Reactor reactor;
    private final CoapPortHandle coapPortHandle;
    private final Signal<RequestMessage> transactionRequestSignal;
    
    /** Constructor for the CoAP request handler instances.
     *  @param reactor Reference to the Reactor core services.
     *  @param coapPortHandle Reference to the CoAP port handle.
     */
    CoapRequestHandler (Reactor reactor, CoapPortHandle coapPortHandle)
    {
        this.reactor = reactor;
        this.coapPortHandle = coapPortHandle;
        transactionRequestSignal = reactor.newSignal();
    }
    
    /** Used to get the transaction request signal, which may be subscribed to 
     *  for receiving incoming RESTful application protocol transaction 
     *  requests received over CoAP transport connections. A restricted 
     *  accessor is used to prevent signal forging by application code.
     *  @return The transaction request signal.
     */
    Signal<RequestMessage> getTransactionRequestSignal ()
    {
        // Subscribers get the restricted view. Only this handler can raise requests on the signal.
        return transactionRequestSignal.makeRestricted();
    }
    
    /** Implementation of the signallable interface which creates and submits 
     *  asynchronous request messages for delivery to the associated request
     *  signal subscribers.
     *  @param source The message source for the received message. This is 
     *  not used by this handler as the associated port handle receives all
     *  messages.
     *  @param value The coap received message to be serviced by the handler. 
     *  Only request messages with valid path URIs are presented for 
     *  consideration as valid requests.
     */
    @Override
    public void onSignal (Signal<CoapRxMessage> source, CoapRxMessage value)
    {
        CoapProtocolContext coapContext;
        RequestMessage.RequestCode requestCode;
        StringBuilder codecErrorString;
        CoapRequestMessage requestMessage;
        byte[] bearerTokenData;
        List<String> uriPathTermList;
        String[] uriPath;
        List<String> uriQueryTermList;
        String[] queryTerms;
        Integer contentTypeCode;
        ContentDescriptor.ContentType contentType;
        ContentDescriptor contentDescriptor;
        ArrayList<ContentDescriptor> acceptableContentList;
        List<byte[]> entityTagList;
        List<byte[]> ifMatchTagList;
        byte[] payloadData;
        
        // Check the incoming signal for validity and check that it is a
        // valid request message.
        if ((value == null) || (!value.getMessageCode().isRequest()))
        {
            return;
        }

        // Return an error message if any unknown critical options were 
        // detected.
        List<Integer> unknownOptions = value.getUnknownOptions();
        // Null means every option was recognised. Otherwise the request is refused with the option
        // numbers listed, for example "Unknown option(s) : 9 11".
        if (unknownOptions != null)
        {
            // Respond with the corresponding error status.
            codecErrorString = new StringBuilder (1 + unknownOptions.size());
            codecErrorString.append ("Unknown option(s) :");
            for (Integer optVal : unknownOptions)
            {
                codecErrorString.append (" " + optVal);
            }
            sendStatusString (value, MessageCode.CLIENT_BAD_OPTION, 
                              codecErrorString.toString());
            return;
        }
        
        // Pull out all the other fields from the CoAP request.        
        // Check for a valid request code. Any other code indicates an
        // unsupported request method which cannot be handled by this
        // request handler.
        switch (value.getMessageCode())
        {
            case METHOD_GET :
                requestCode = RequestMessage.RequestCode.GET;
                break;
                
            case METHOD_PUT :
                requestCode = RequestMessage.RequestCode.PUT;
                break;

            case METHOD_POST :
                requestCode = RequestMessage.RequestCode.POST;
                break;

            case METHOD_DELETE :
                requestCode = RequestMessage.RequestCode.DELETE;
                break;
                
            default :
                sendStatusString (value, MessageCode.CLIENT_BAD_REQUEST, 
                                  "Requested method '" + value.getMessageCode() + 
                                  "' is not valid for RESTful APSs.");
                return;
        }

        // The bearer token is used to support the concept of access tokens.
        // If no bearer token is present, then the extracted data is null.
        bearerTokenData = value.getOpaqueOption (OptionCode.BEARER_TOKEN);
        System.out.println (bearerTokenData);

        // The URI path is extracted as a list of strings and forwarded to 
        // the request message as a String[] object.
        uriPathTermList = value.getStringRptOption (OptionCode.URI_PATH);
        // A request with no Uri-Path option is refused rather than treated as the root path.
        if (uriPathTermList == null)
        {
            sendStatusString (value, MessageCode.CLIENT_BAD_REQUEST, 
                              "No valid path component in URI.");
            return;
        }
        // The array keeps the order of the Uri-Path options, one term per segment.
        uriPath = new String[uriPathTermList.size()];
        uriPath = uriPathTermList.toArray (uriPath);
        
        // The URI query is optional and may be used to pass query 
        // parameters. Again, it will be forwarded to the request message 
        // as a String[] object. A value of null will be passed if no URI
        // query is available.
        uriQueryTermList = value.getStringRptOption (OptionCode.URI_QUERY);
        if (uriQueryTermList == null)
        {
            queryTerms = null;
        }
        else
        {
            queryTerms = new String[uriQueryTermList.size()];
            queryTerms = uriQueryTermList.toArray (queryTerms);
        }

        // The CoAP content type will be translated into an ApService 
        // content type instance.
        contentTypeCode = value.getIntegerOption (OptionCode.CONTENT_FORMAT);
        // A missing or unrecognised content format gives a null descriptor, not an error.
        contentType = ContentDescriptor.ContentType.getContentType (contentTypeCode);
        if (contentType == null)
        {
            contentDescriptor = null;
        }
        else
        {
            contentDescriptor = new ContentDescriptor 
                (contentType, contentType.getDefaultParameters());
        }

        // The accept type will only be associated with a single enumerated 
        // content type for now.
        acceptableContentList = null;
        // contentTypeCode is reused here for the Accept option.
        contentTypeCode = value.getIntegerOption (OptionCode.ACCEPT_FORMAT);
        contentType = ContentDescriptor.ContentType.getContentType (contentTypeCode);
        // A null list means the request states no accepted format.
        if (contentType != null)
        {
            acceptableContentList = new ArrayList<>(1);
            acceptableContentList.add 
                (new ContentDescriptor (contentType, 
                                        contentType.getDefaultParameters()));
        }

        // Wildcard IF_NONE_MATCH option shall be converted to an empty 
        // E-Tag list. Otherwise the E-Tag list will be specified as a set 
        // of E-Tag objects.
        if (value.getOpaqueOption (OptionCode.IF_NONE_MATCH) != null)
        {
            entityTagList = new ArrayList<>(0);
        }
        else
        {
            entityTagList = value.getOpaqueRptOption (OptionCode.ENTITY_TAG);
        }

        // The IF_MATCH fields will be forwarded to the request message as a
        // set of E-Tag objects.
        ifMatchTagList = value.getOpaqueRptOption (OptionCode.IF_MATCH);

        // Extract the payload data from the message.
        payloadData = value.getPayload();

        // Create a CoAP protocol context object, generate a corresponding 
        // request message to pass the request data to the application layer 
        // and post them to the transport specific request signal. If the 
        // request handler of a registered APS picks it up then a subsequent 
        // response message should be generated.
        coapContext = new CoapProtocolContext (reactor, coapPortHandle, 
                                               value);
        requestMessage = new CoapRequestMessage (coapContext, requestCode, 
                                                 bearerTokenData, uriPath, 
                                                 queryTerms, contentDescriptor,
                                                 payloadData, entityTagList, 
                                                 ifMatchTagList, acceptableContentList);
        // Nothing here replies if no subscriber takes the request.
        transactionRequestSignal.signal (requestMessage);                
    }
    
    /** Internal status response generator, passing in a brief status string
     *  to convey the reason for the interface interaction failure.
     *  @param coapRxMessage The received request message for which we are 
     *  generating a status response message. Provides a mechanism for
     *  ensuring that the response is directed back to the originating source
     *  of the request message.
     *  @param messageCode The message code to be used in the outgoing
     *  status response.
     *  @param statusMessage The textual status string describing the error 
     *  condition which results in sending the error status response.
     */
    private void sendStatusString (CoapRxMessage coapRxMessage, 
                                   MessageCode messageCode, String statusMessage)
    { 
        CoapTxMessage coapTxMessage;
            
        coapTxMessage = coapPortHandle.newCoapResponseMessage (coapRxMessage);
        coapTxMessage.setMessageCode (messageCode).setPayloadString (statusMessage);
        // The send outcome is discarded, so a failed status reply is not reported anywhere.
        coapPortHandle.sendResponseMessage (coapTxMessage).discard();
    }
}

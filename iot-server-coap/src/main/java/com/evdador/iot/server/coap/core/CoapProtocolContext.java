package com.evdador.iot.server.coap.core;

import com.evdador.coap.CoapPortHandle;
import com.evdador.coap.CoapRxMessage;
import com.evdador.coap.CoapTxMessage;
import com.evdador.coap.MessageCode;
import com.evdador.coap.OptionCode;
import com.evdador.iot.server.ProtocolContext;
import com.evdador.iot.server.ResponseMessage;
import com.evdador.reaction.Deferrable;
import com.evdador.reaction.Deferred;
import com.evdador.reaction.Reactor;

/** This class provides transport specific status and management information
 *  associated with a particular RESTful application transaction corresponding
 *  to a specific request / response interaction.
 */
final class CoapProtocolContext
    implements ProtocolContext
{
    // Internal data items.
    private final Reactor reactor;
    /**
     * Kept so the response can be built from the received request and go back to where it came
     * from.
     */
    private final CoapPortHandle coapPortHandle;
    private final CoapRxMessage coapRxMessage;
    
    /** Internal constructor for the encapsulating CoAP protocol context 
     *  instances.
     *  @param reactor Reference to the Reactor core services.
     *  @param coapPortHandle The associated CoAP port handle.
     *  @param coapRxMessage Reference to the received CoAP message.
     */
    CoapProtocolContext (Reactor reactor, CoapPortHandle coapPortHandle, 
                         CoapRxMessage coapRxMessage)
    {
        this.reactor = reactor;
        this.coapPortHandle = coapPortHandle;
        this.coapRxMessage = coapRxMessage;
    }

    /** Used to create a response message as defined for a particular 
     *  application specific protocol layer.
     *  @return The created response message.
     */
    @Override
    public ResponseMessage createResponse ()
    {
        return new CoapResponseMessage ();
    }

    /** Used to transmit the response associated with a particular request, 
     *  expressed as a response message instance. This will take the 
     *  specified abstract response message format and create and integrate
     *  the application specific response into the outgoing message.
     *  @param responseMessage The response message to be transmitted.
     *  @return The deferred response completion status, which is true if the
     *  response was completed successfully, and false if a transmission error 
     *  occurred.
     */
    @Override
    public Deferred<Boolean> transmitResponse (ResponseMessage responseMessage)
    {
        // Only responses made by this context's createResponse can be passed in. Any other type
        // throws ClassCastException.
        CoapResponseMessage coapResponse = (CoapResponseMessage)responseMessage;
        CoapTxMessage coapTxMessage;
        
        // Building the response from the received message is what ties it to the request and
        // addresses it to the requester.
        coapTxMessage = coapPortHandle.newCoapResponseMessage (coapRxMessage);
        // Content format, entity tag and max age are optional. Each one is added only when the
        // response has set it.
        if (coapResponse.getCoapContentTypeCode() != null)
        {
            coapTxMessage.setIntegerOption (OptionCode.CONTENT_FORMAT,
                                            coapResponse.getCoapContentTypeCode());
        }
        if (coapResponse.getEntityTag() != null)
        {
            coapTxMessage.setOpaqueOption (OptionCode.ENTITY_TAG,
                                           coapResponse.getEntityTag());
        }
        if (coapResponse.getMaxAge() != null)
        {
            coapTxMessage.setLongIntegerOption (OptionCode.MAX_AGE, 
                                                coapResponse.getMaxAge());
        }
        coapTxMessage.setMessageCode (coapResponse.getCoapResponseCode())
                     .setPayload(coapResponse.getPayloadData());
        
        // Convert the deferred CoAP message status to a boolean completion
        // status.
        return coapPortHandle.sendResponseMessage (coapTxMessage).addDeferrable 
            (new ResponseMessageStatusHandler());
    }

    /** Used to terminate the current protocol transaction. This may be 
     *  required, for example, in the case of a malformed or corrupted 
     *  request. Normally, the response itself will take care of terminating 
     *  a protocol session.
     *  @return The deferred message completion status.
     */
    @Override
    public Deferred<Boolean> close ()
    {
        // No explicit termination required as this is taken care of by
        // the response message itself.
        return reactor.callDeferred (true);
    }

    /** Internal callback handler class template which can be used to check 
     *  the completion status of CoAP response messages and convert from the 
     *  CoAP status code to a boolean completion status. CoAP response 
     *  messages may complete successfully, or fail with an exception 
     *  conveying reasons for the failure.
     */
    private final class ResponseMessageStatusHandler
        implements Deferrable<MessageCode,Boolean>
    {
        /** Standard callback handler. */
        @Override
        public Boolean onCallback (Deferred<MessageCode> deferredType, 
                                   MessageCode response) 
            throws Exception
        {
            // Any code other than LOCAL_MESSAGE_SENT_OK yields false rather than an error.
            return (response == MessageCode.LOCAL_MESSAGE_SENT_OK);
        }

        /** Standard errback handler. */
        @Override
        public Boolean onErrback (Deferred<MessageCode> deferredType, 
                                  Exception exception) 
            throws Exception
        {
            // Rethrowing keeps a transmission failure on the errback path, so callers see the
            // exception rather than false.
            throw exception;
        }
    }
}

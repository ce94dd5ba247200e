package com.evdador.iot.server.coap.core;

import com.evdador.iot.server.ContentDescriptor;
import com.evdador.iot.server.ProtocolContext;
import com.evdador.iot.server.RequestMessage;

import java.util.ArrayList;
import java.util.List;

/** This class provides all the necessary management information required to
 *  complete a single CoAP request message/response transaction.
 */
public class CoapRequestMessage
    implements RequestMessage
{
    // Internal data items.
    private final ProtocolContext protocolContext;
    /**
     * Arrays and lists are kept exactly as passed, without copying. The message stays unchanged
     * only if the creator does not modify them afterwards. The getters copy on the way out
     * instead.
     */
    private final RequestMessage.RequestCode requestCode;
    private final byte[] accessToken;
    private final String[] uriPath;
    private final String[] queryTerms;
    private final ContentDescriptor contentDescriptor;
    private final byte[] payloadData;
    private final List<byte[]> ifNoneMatchTagList;
    private final List<byte[]> ifMatchTagList;
    private final List<ContentDescriptor> acceptableContentList;

    /** Internal constructor for the CoAP request message instances. Once 
     *  created, this instance should be treated as immutable.
     *  @param protocolContext The transport specific transaction context that 
     *  will accompany this request. Used when generating a response for this 
     *  request and used by the protocol layer to maintain any required 
     *  association between CoAP request/response messages.
     *  @param requestCode The request code associated with the original 
     *  transaction request. Used for handling selection of request handlers.
     *  @param accessToken An optional access token received as part of the
     *  request message. This may be used by handlers to authorise actions 
     *  relating to the request. A value of null indicates that no token is
     *  available.
     *  @param uriPath A set of string terms describing the request URI path.
     *  May be used by request handlers to perform pattern matching in order 
     *  to determine if they should service the request.
     *  @param queryTerms A set of query tokens as extracted from the URI 
     *  query portion of the RESTful API request. A value of null will be
     *  assigned in the event that there are no query terms present.
     *  @param contentDescriptor The content descriptor in the case where
     *  request message content is associated with a request. A value of null
     *  will be assigned if there is no content descriptor available.
     *  @param payloadData An array of bytes containing the resource
     *  representation, if available. A value of null implies that there is
     *  no resource representation to process as part of the request.
     *  @param ifNoneMatchTagList A list of E-Tag objects which all contain 
     *  byte array representations of E-Tag options provided for use with the 
     *  request. The null value is carried forward from the native CoAP
     *  request message and denotes the case where no handling was provided.
     *  An empty list denotes the wildcard case.
     *  @param ifMatchTagList A list of E-Tag objects which all contain byte 
     *  array representations of E-Tag options provided for use with the 
     *  request. The null value is carried forward from the native CoAP
     *  request message and denotes the case where no handling was provided.
     *  @param acceptableContentList A list of content descriptors which all
     *  represent acceptable content types associated with the request 
     *  message. The null value denotes the case where no handling was
     *  provided.
     */
    CoapRequestMessage (ProtocolContext protocolContext, 
                        RequestMessage.RequestCode requestCode, byte[] accessToken, 
                        String[] uriPath, String[] queryTerms,
                        ContentDescriptor contentDescriptor, byte[] payloadData,
                        List<byte[]> ifNoneMatchTagList, List<byte[]> ifMatchTagList, 
                        List<ContentDescriptor> acceptableContentList)
    {
        // The constructor is package-private, so only this package builds requests. No argument is
        // validated here.
        this.protocolContext = protocolContext;
        this.requestCode = requestCode;
        this.accessToken = accessToken;
        this.uriPath = uriPath;
        this.queryTerms = queryTerms;
        this.contentDescriptor = contentDescriptor;
        this.payloadData = payloadData;
        this.ifNoneMatchTagList = ifNoneMatchTagList;
        this.ifMatchTagList = ifMatchTagList;
        this.acceptableContentList = acceptableContentList;
    }

    /** Used to get the protocol context for any immediate response generation. 
     *  This mechanism is used in place of immediate response generation to 
     *  support the case where the request is handed over to an asynchronous 
     *  signaller for handling.
     *  @return The protocol context for response generation.
     */
    @Override
    public ProtocolContext getProtocolContext ()
    {
        // Returned without copying, so every handler of the request shares the same context.
        return protocolContext;
    }
    
    /** Used to get the request type enumerated value as encapsulated in the
     *  request message.  The request type is used by request handlers to 
     *  perform handler selection.
     *  @return The request type encoding.
     */
    @Override
    public RequestMessage.RequestCode getRequestType ()
    {
        return requestCode;
    }
    
    /** Used to get an optional access token received as part of the request
     *  message. This may be used by handlers to authorise various actions on
     *  behalf of the client.
     *  @return The access token as a byte array or null if no access token is 
     *  available.
     */
    @Override
    public byte[] getAccessToken ()
    {
        // The token is cloned so one handler cannot alter the token that later handlers of the
        // same request see.
        return ((accessToken == null) ? null : accessToken.clone());
    }
    
    /** Used to get a set of string terms describing the request URI path. May 
     *  be used by request handlers to perform pattern matching in order to 
     *  determine if they should service the request.
     *  @return The URI path as a string array.
     */
    @Override
    public String[] getUriPath ()
    {
        // Unlike the optional fields, uriPath has no null check. A request built with a null path
        // throws NullPointerException here.
        return uriPath.clone();
    }
    
    /** Used to get a set of query tokens as extracted from the URI query 
     *  portion of the RESTful API request.
     *  @return The query terms as a string array. A null will be 
     *  returned if there are no query tokens present.
     */
    @Override
    public String[] getQueryTerms ()
    {
        return ((queryTerms == null) ? null : queryTerms.clone());
    }
    
    /** Used to get the content descriptor for request message content, in the 
     *  case where this is associated with the request. In cases where it is 
     *  available the media type and any optional media type specific 
     *  parameters are decoded to generate the content descriptor.
     *  @return The content descriptor or null if no content descriptor is 
     *  associated with the request.
     */
    @Override
    public ContentDescriptor getContentDescriptor ()
    {
        // The descriptor is shared rather than copied, unlike the byte arrays.
        return contentDescriptor;
    }
    
    /** Used to get a byte array containing the resource representation, if 
     *  available.
     *  @return Byte array containing the payload data, or null if no payload
     *  data is associated with the request.
     */
    @Override
    public byte[] getPayloadData ()
    {
        return ((payloadData == null) ? null : payloadData.clone());
    }
    
    /** Used to get a list containing byte array representations of E-Tag 
     *  options provided for use with the request. An empty list implies that
     *  the wildcard IF_NONE_MATCH option was specified and a null value
     *  implies that no handling was provided.
     *  @return A list of E-Tag options converted to byte arrays.
     */
    @Override
    public List<byte[]> getIfNoneMatchTagList ()
    {
        List<byte[]> cloneList;
        
        // Null and empty carry different meanings: null means no If-None-Match option, and empty
        // means the wildcard. The copy must keep the two distinct.
        if (ifNoneMatchTagList == null)
        {
            cloneList = null;
        }
        else
        {
            // This is a deep copy: a list of two tags yields a new list of two newly cloned
            // arrays, so callers cannot change the stored tags through it. A null element would
            // throw here.
            cloneList = new ArrayList<byte[]>(ifNoneMatchTagList.size());
            for (byte[] tag : ifNoneMatchTagList)
            {
                cloneList.add (tag.clone());
            }
        }
        return cloneList;
    }

    /** Used to get a list containing byte array representations of E-Tag 
     *  options provided for use with the request. A null value implies that
     *  no IF_MATCH handling was provided.
     *  @return A list of E-Tag options converted to byte arrays.
     */
    @Override
    public List<byte[]> getIfMatchTagList ()
    {
        List<byte[]> cloneList;
        
        // Null means no If-Match handling, and it is passed through as null rather than as an
        // empty list.
        if (ifMatchTagList == null)
        {
            cloneList = null;
        }
        else
        {
            cloneList = new ArrayList<byte[]>(ifMatchTagList.size());
            for (byte[] tag : ifMatchTagList)
            {
                cloneList.add (tag.clone());
            }
        }
        return cloneList;
    }

    /** Used to get a list of content descriptors representing all acceptable 
     *  API content types associated with the request message. A null value 
     *  implies that no accept content type handling was provided.
     *  @return A list of acceptable content types.
     */
    @Override
    public List<ContentDescriptor> getAcceptableContentTypes ()
    {
        // This is a shallow copy: callers may add, remove or reorder entries, but the descriptors
        // themselves are shared with this message.
        return ((acceptableContentList == null) ? null :
            new ArrayList<ContentDescriptor> (acceptableContentList));
    }    
}

package com.evdador.iot.server.coap.core;

import com.evdador.coap.MessageCode;
import com.evdador.iot.server.ContentDescriptor;
import com.evdador.iot.server.ResourceHandler;
import com.evdador.iot.server.ResponseMessage;

import java.util.EnumMap;
import java.util.Map;

/** This class provides all the necessary management information required to
 *  generate and process a CoAP response message.
 */
public class CoapResponseMessage
    implements ResponseMessage
{ 
    // Internal data items.
    private ResponseMessage.ResponseCode responseCode;
    /**
     * Each of these is optional, and null means the matching part is left out of the generated
     * response.
     */
    private ContentDescriptor contentDescriptor;
    private byte[] payloadData;
    private byte[] entityTag;
    private Long maxAge;
    private ResourceHandler resourceHandler;

    // Response code lookup table.
    private static Map<ResponseMessage.ResponseCode, MessageCode> responseCodeMap;
    
    
    /** Constructor for the CoAP response message instances.
     */
    public CoapResponseMessage ()
    {
        // Assign default values
        responseCode = ResponseMessage.ResponseCode.SERVER_PROCESSING_ERROR;
        // With the default code set above, a handler that never sets a code produces an internal
        // server error with no payload or options.
        contentDescriptor = null;
        payloadData = null;
        entityTag = null;
        maxAge = null;
        resourceHandler = null;
    }
    
    /** Used to set the response code language element, which describes the
     *  generic response code associated with the request/response interaction.
     *  @param responseCode The response code to be assigned when a subsequent
     *  response message is generated.
     *  @return A reference to the message instance, which allows methods to 
     *  be chained.
     */
    @Override
    public ResponseMessage setResponseCode (ResponseMessage.ResponseCode responseCode)
    {
        this.responseCode = responseCode;
        return this;
    }
    
    /** Used to set the content descriptor associated with the response message
     *  when generating a response to a REST API request. The values it 
     *  contains will typically be obtained from the request message 
     *  associated with this response message.
     *  @param contentDescriptor The content descriptor to be assigned when a
     *  subsequent response message is generated.
     *  @return A reference to the message instance, which allows methods to 
     *  be chained.
     */
    @Override
    public ResponseMessage setContentDescriptor (ContentDescriptor contentDescriptor)
    {
        this.contentDescriptor = contentDescriptor;
        return this;
    }

    /** Used to set the REST API payload data to be returned with the response 
     *  message. If no message content is to be returned, then a null byte 
     *  array reference should be specified.
     *  @param payloadData The payload data to be returned when a subsequent
     *  response message is generated or null if no data payload is to be sent.
     *  @return A reference to the message instance, which allows methods to 
     *  be chained.
     */
    @Override
    public ResponseMessage setPayloadData (byte[] payloadData)
    {
        // Cloned on input so the caller can reuse its buffer after setting it. The package-level
        // getter returns this stored array directly.
        this.payloadData = ((payloadData == null) ? null : payloadData.clone());
        return this;
    }

    /** Used to set the entity tag value associated with the REST API request
     *  being serviced. This should typically be derived from the value of
     *  the entity tag specified in the request message to indicate the 
     *  possible intention to make a subsequent request using an If-Match
     *  match condition. If no entity tag is to be returned, then a null byte 
     *  array reference should be specified.
     *  @param entityTag The entity tag associated with the data content.
     *  @return A reference to the message instance, which allows methods to 
     *  be chained.
     */
    @Override
    public ResponseMessage setEntityTag (byte[] entityTag)
    {
        // Cloned for the same reason as the payload. Null means no entity tag is sent.
        this.entityTag = ((entityTag == null) ? null : entityTag.clone());
        return this;
    }
    
    /** Used to set the duration (in seconds) for which the response data
     *  associated with the REST API request being serviced should be cached. 
     *  The cached data can be used by proxies to service subsequent requests 
     *  over the specified time period without having to involve the 
     *  originating origin server.  If it has not yet expired, the cached copy 
     *  should normally be returned in response to a subsequent request in 
     *  preference to transmitting a new request.
     *  @param maxAge The time duration or maximum age value to be returned in 
     *  the response message. A value of null implies that no max age option 
     *  is to be included in the response message.
     *  @return A reference to the message instance, which allows methods to 
     *  be chained.
     */
    @Override
    public ResponseMessage setMaxAge (Long maxAge)
    {
        // The value is in seconds and is not range-checked here. Null omits the max-age option.
        this.maxAge = maxAge;
        return this;
    }
    
    /** Used to set the resource handler to be associated with the REST API 
     *  request being serviced. Setting the resource handler is only required 
     *  when creating new entity URI paths as part of the response generation 
     *  process. In other cases this property may be specified as a null 
     *  reference.
     *  @param resourceHandler The resource handler to be associated with the 
     *  REST API request or null if no change is required.
     *  @return A reference to the message instance, which allows methods to 
     *  be chained.
     */
    @Override
    public ResponseMessage setResourceHandler (ResourceHandler resourceHandler)
    {
        // Null means no change of resource handler.
        this.resourceHandler = resourceHandler;
        return this;
    }
    
    /** Used to get the CoAP message code corresponding to the response code
     *  of this response message.
     *  @return The CoAP message code, defaulting to an internal server error
     *  if no mapping exists.
     */
    MessageCode getCoapResponseCode ()
    {
        MessageCode messageCode;
        
        // A code missing from the table gives null, as does a null code, because EnumMap.get
        // accepts a null key. Both cases fall back to SERVER_INTERNAL_ERROR below.
        messageCode = responseCodeMap.get (responseCode);
        System.out.println (responseCode + " -> " + messageCode);
        return ((messageCode == null) ? MessageCode.SERVER_INTERNAL_ERROR : messageCode);
    }

    /** Used to get the CoAP content format code associated with this response
     *  message.
     *  @return The content format code, or null if no content descriptor is
     *  set.
     */
    Integer getCoapContentTypeCode ()
    {
        // When a descriptor is set, its content type must be non-null. The integer encoding is the
        // numeric code carried in the CoAP response.
        return ((contentDescriptor == null) ? null :
            contentDescriptor.getContentType().getIntegerEncoding());
    }
    
    /** Used to get the byte array containing the resource representation, if 
     *  available.
     *  @return The optional payload data.
     */
    byte[] getPayloadData ()
    {
        // The stored array is returned without copying, so callers in this package must not modify
        // it.
        return payloadData;
    }

    /** Used to get the optional entity tag associated with this resource 
     *  representation response.
     *  @return The optional entity tag.
     */
    byte[] getEntityTag ()
    {
        return entityTag;
    }

    /** Used to get the optional max-age indication associated with this 
     *  resource representation.
     *  @return The optional max-age value.
     */
    Long getMaxAge ()
    {
        return maxAge;
    }
    
    /** Used to get the optional associated resource handler.
     *  @return The optional resource handler.
     */
    ResourceHandler getResourceHandler ()
    {
        return resourceHandler;
    }
    
    // Static initialiser used to build the response mapping table.
    static
    {
        // Every ResponseCode value without an entry here silently becomes an internal server
        // error. A new response code therefore needs a mapping added here.
        responseCodeMap = new EnumMap<>(ResponseMessage.ResponseCode.class);
        
        responseCodeMap.put (ResponseMessage.ResponseCode.SUCCESS_CONTENT, MessageCode.SUCCESS_CONTENT);
        responseCodeMap.put (ResponseMessage.ResponseCode.SUCCESS_CREATED, MessageCode.SUCCESS_CREATED);
        responseCodeMap.put (ResponseMessage.ResponseCode.SUCCESS_DELETED, MessageCode.SUCCESS_DELETED);
        responseCodeMap.put (ResponseMessage.ResponseCode.SUCCESS_CHANGED, MessageCode.SUCCESS_CHANGED);
        // The names differ between the two enums, but this is the same successful-validation
        // outcome.
        responseCodeMap.put (ResponseMessage.ResponseCode.SUCCESS_ENTITY_VALID, MessageCode.SUCCESS_VALID);
        
        // This duplicates the fallback in getCoapResponseCode, so the default response code and an
        // unmapped code give the same result.
        responseCodeMap.put (ResponseMessage.ResponseCode.SERVER_PROCESSING_ERROR, MessageCode.SERVER_INTERNAL_ERROR);
        responseCodeMap.put (ResponseMessage.ResponseCode.RESOURCE_NOT_FOUND, MessageCode.CLIENT_RESOURCE_NOT_FOUND);
        responseCodeMap.put (ResponseMessage.ResponseCode.PRECONDITION_FAILED, MessageCode.CLIENT_PRECONDITION_FAILED);
        responseCodeMap.put (ResponseMessage.ResponseCode.METHOD_NOT_ALLOWED, MessageCode.CLIENT_METHOD_NOT_ALLOWED);
        responseCodeMap.put (ResponseMessage.ResponseCode.CONTENT_NOT_SUPPORTED, MessageCode.CLIENT_UNSUPPORTED_CONTENT_FORMAT);
        responseCodeMap.put (ResponseMessage.ResponseCode.CONTENT_NOT_ACCEPTABLE, MessageCode.CLIENT_NOT_ACCEPTABLE);
        responseCodeMap.put (ResponseMessage.ResponseCode.ACTION_NOT_AUTHORIZED, MessageCode.CLIENT_UNAUTHORIZED);
        responseCodeMap.put (ResponseMessage.ResponseCode.BAD_REQUEST, MessageCode.CLIENT_BAD_REQUEST);
    }
}

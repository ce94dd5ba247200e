package com.evdador.iot.server;

/** A REST response, built by a resource handler and sent by the protocol
 *  context it came from.
 */
public interface ResponseMessage
{
    /** The REST response codes, which each protocol maps to its own. */
    enum ResponseCode
    {
        SUCCESS_CONTENT, SUCCESS_CREATED, SUCCESS_DELETED, SUCCESS_CHANGED, SUCCESS_ENTITY_VALID,
        SERVER_PROCESSING_ERROR, RESOURCE_NOT_FOUND, PRECONDITION_FAILED, METHOD_NOT_ALLOWED,
        CONTENT_NOT_SUPPORTED, CONTENT_NOT_ACCEPTABLE, ACTION_NOT_AUTHORIZED, BAD_REQUEST
    }

    /**
     * Each setter returns a ResponseMessage, which allows chained calls.
     */
    ResponseMessage setResponseCode (ResponseCode responseCode);

    ResponseMessage setContentDescriptor (ContentDescriptor contentDescriptor);

    ResponseMessage setPayloadData (byte[] payloadData);

    ResponseMessage setEntityTag (byte[] entityTag);

    /**
     * The value is in seconds, or null, as ResourceHandler.getMaxAge gives it.
     */
    ResponseMessage setMaxAge (Long maxAge);

    ResponseMessage setResourceHandler (ResourceHandler resourceHandler);
}

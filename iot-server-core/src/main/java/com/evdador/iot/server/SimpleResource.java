package com.evdador.iot.server;

/** A leaf resource with plain synchronous methods, served by the IoT server
 *  through a resource handler.
 */
public interface SimpleResource
{
    ContentDescriptor[] getContentTypes ();

    /** Gets the representation; the second argument holds the request's
     *  query terms. */
    byte[] getResource (ContentDescriptor contentDescriptor, String[] resourcePath);

    /**
     * The value is in seconds, or null, like ResourceHandler.getMaxAge.
     */
    Long getMaxAge ();

    byte[] getEntityTag ();

    /**
     * Returns the response code to send back for the request.
     */
    ResponseMessage.ResponseCode putResource (ContentDescriptor contentDescriptor,
        byte[] resourceRepresentation, String[] resourcePath);

    ResponseMessage.ResponseCode postResource (ContentDescriptor contentDescriptor,
        byte[] resourceRepresentation, String[] resourcePath);

    ResponseMessage.ResponseCode deleteResource (String[] resourcePath);

    /** Gets the discovery link, or null to stay out of discovery. */
    SimpleResourceLink getResourceLink ();
}

package com.evdador.iot.server;

import java.util.List;

/** A REST request as a protocol layer received it.
 */
public interface RequestMessage
{
    /** The REST request methods. */
    enum RequestCode
    {
        GET, PUT, POST, DELETE
    }

    /**
     * The response to this request is created and transmitted through this context.
     */
    ProtocolContext getProtocolContext ();

    RequestCode getRequestType ();

    /** Gets the access token, or null. */
    byte[] getAccessToken ();

    /**
     * Holds the path segments without separators, for example ".well-known" and "core".
     */
    String[] getUriPath ();

    /** Gets the query terms, or null. */
    String[] getQueryTerms ();

    /** Gets the content descriptor of the payload, or null. */
    ContentDescriptor getContentDescriptor ();

    /** Gets the payload, or null. */
    byte[] getPayloadData ();

    /** Gets the If-None-Match entity tags, empty for the wildcard, or null. */
    List<byte[]> getIfNoneMatchTagList ();

    /** Gets the If-Match entity tags, or null. */
    List<byte[]> getIfMatchTagList ();

    /** Gets the acceptable content types in order, or null for any. */
    List<ContentDescriptor> getAcceptableContentTypes ();
}

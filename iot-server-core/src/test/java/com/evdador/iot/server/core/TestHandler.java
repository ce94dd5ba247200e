/*
 * Stands in for a real resource handler so the core server can be driven without device code. Each
 * instance is bound to one reactor, a name and a leaf flag, all fixed at construction. It claims
 * every path and tags every path with the same entity tag. It replies through the request's own
 * protocol context, wrapping the response in a deferred from reactor.callDeferred.
 */
package com.evdador.iot.server.core;

import com.evdador.iot.server.ContentDescriptor;
import com.evdador.iot.server.RequestMessage;
import com.evdador.iot.server.ResourceHandler;
import com.evdador.iot.server.ResponseMessage;
import com.evdador.reaction.Deferred;
import com.evdador.reaction.Reactor;

import java.nio.charset.StandardCharsets;

// A resource handler for the tests: GET answers its name in JSON, POST
// answers changed, PUT and DELETE are not offered, and a GET of a path
// ending in "boom" throws.
final class TestHandler
    implements ResourceHandler
{
    /**
     * One shared array serves every instance and every path, so tests can compare received tags
     * against it; changing its bytes changes them for all.
     */
    static final byte[] ENTITY_TAG = {1, 2, 3};

    private final Reactor reactor;
    private final String name;
    private final boolean leafNode;
    /**
     * Null until setResourceMatchingPath is called; nothing here reads it except the getter.
     */
    private String[] resourceMatchingPath;

    TestHandler (Reactor reactor, String name, boolean leafNode)
    {
        this.reactor = reactor;
        this.name = name;
        this.leafNode = leafNode;
    }

    public void setResourceMatchingPath (String[] resourceMatchingPath)
    {
        this.resourceMatchingPath = resourceMatchingPath;
    }

    public String[] getResourceMatchingPath ( )
    {
        return resourceMatchingPath;
    }

    /**
     * Any path counts as present here, whatever its segments.
     */
    public boolean hasResourcePath (String[] uriPath)
    {
        return true;
    }

    public byte[] getEntityTag (String[] uriPath)
    {
        return ENTITY_TAG;
    }

    public boolean isLeafNode ( )
    {
        return leafNode;
    }

    public Deferred<ResponseMessage> restGet (RequestMessage requestMessage, ContentDescriptor contentDescriptor)
    {
        String[] uriPath = requestMessage.getUriPath ( );
        // Only the last segment is checked, so a/boom throws while boom/a answers; an empty path
        // array has no last element and raises ArrayIndexOutOfBoundsException.
        if (uriPath[uriPath.length - 1].equals ("boom"))
        {
            throw new IllegalStateException ("boom");
        }
        return reactor.callDeferred (requestMessage.getProtocolContext ( ).createResponse ( )
            .setResponseCode (ResponseMessage.ResponseCode.SUCCESS_CONTENT)
            .setPayloadData (name.getBytes (StandardCharsets.UTF_8)));
    }

    public Deferred<ResponseMessage> restPut (RequestMessage requestMessage)
    {
        return null;
    }

    public Deferred<ResponseMessage> restPost (RequestMessage requestMessage)
    {
        return reactor.callDeferred (requestMessage.getProtocolContext ( ).createResponse ( )
            .setResponseCode (ResponseMessage.ResponseCode.SUCCESS_CHANGED));
    }

    public Deferred<ResponseMessage> restDelete (RequestMessage requestMessage)
    {
        return null;
    }

    public boolean isValidContentType (String[] uriPath, ContentDescriptor contentDescriptor)
    {
        // Only JSON passes, whatever the path; the descriptor must not be null, or the call throws
        // NullPointerException.
        return contentDescriptor.getContentType ( ) == ContentDescriptor.ContentType.APP_JSON;
    }

    public Long getMaxAge ( )
    {
        return null;
    }
}

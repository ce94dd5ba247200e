/*
 * Adapts a SimpleResource to the ResourceHandler contract by wrapping its synchronous calls in
 * already-resolved deferreds. Each response carries the code, tag and max age the resource gives.
 * The handler serves exactly its matching path, which the server sets on registration; the path is
 * copied in and out under the lock, so no caller holds an alias of the stored array.
 */
package com.evdador.iot.server.core;

import com.evdador.iot.server.ContentDescriptor;
import com.evdador.iot.server.RequestMessage;
import com.evdador.iot.server.ResourceHandler;
import com.evdador.iot.server.ResponseMessage;
import com.evdador.iot.server.SimpleResource;
import com.evdador.reaction.Deferred;
import com.evdador.reaction.Reactor;

import java.util.Arrays;
import java.util.List;

final class SimpleResourceHandler
    implements ResourceHandler
{
    // The simple resource served as a leaf at the matching path.
    private final Reactor reactor;
    private final SimpleResource simpleResource;
    private String[] resourceMatchingPath = null;

    SimpleResourceHandler (Reactor reactor, SimpleResource simpleResource)
    {
        this.reactor = reactor;
        this.simpleResource = simpleResource;
    }

    public synchronized void setResourceMatchingPath (String[] resourceMatchingPath)
    {
        this.resourceMatchingPath = (resourceMatchingPath == null) ? null : resourceMatchingPath.clone ( );
    }

    public synchronized String[] getResourceMatchingPath ( )
    {
        return (resourceMatchingPath == null) ? null : resourceMatchingPath.clone ( );
    }

    public synchronized boolean hasResourcePath (String[] uriPath)
    {
        // This is an exact element match: a leaf serves only its own path, so {"a","b","c"} is not
        // served by a handler at {"a","b"}. Before registration the path is null, and only a null
        // URI path would match.
        return Arrays.equals (uriPath, resourceMatchingPath);
    }

    public byte[] getEntityTag (String[] uriPath)
    {
        return simpleResource.getEntityTag ( );
    }

    public boolean isLeafNode ( )
    {
        return true;
    }

    // Answers with the representation in the accepted or the first content type.
    public Deferred<ResponseMessage> restGet (RequestMessage requestMessage, ContentDescriptor contentDescriptor)
    {
        if (contentDescriptor == null)
        {
            // With no negotiated type, the first of the resource's content types is used.
            contentDescriptor = simpleResource.getContentTypes ( )[0];
        }
        // The query terms, not the URI path, reach the resource in its path parameter, as with
        // put, post and delete below.
        byte[] resource = simpleResource.getResource (contentDescriptor, requestMessage.getQueryTerms ( ));
        return reactor.callDeferred (requestMessage.getProtocolContext ( ).createResponse ( )
            .setResponseCode (ResponseMessage.ResponseCode.SUCCESS_CONTENT).setContentDescriptor (contentDescriptor)
            .setPayloadData (resource).setEntityTag (simpleResource.getEntityTag ( ))
            .setMaxAge (simpleResource.getMaxAge ( )).setResourceHandler (this));
    }

    public Deferred<ResponseMessage> restPut (RequestMessage requestMessage)
    {
        return respond (requestMessage, simpleResource.putResource (requestMessage.getContentDescriptor ( ),
            requestMessage.getPayloadData ( ), requestMessage.getQueryTerms ( )));
    }

    public Deferred<ResponseMessage> restPost (RequestMessage requestMessage)
    {
        return respond (requestMessage, simpleResource.postResource (requestMessage.getContentDescriptor ( ),
            requestMessage.getPayloadData ( ), requestMessage.getQueryTerms ( )));
    }

    public Deferred<ResponseMessage> restDelete (RequestMessage requestMessage)
    {
        return respond (requestMessage, simpleResource.deleteResource (requestMessage.getQueryTerms ( )));
    }

    public boolean isValidContentType (String[] uriPath, ContentDescriptor contentDescriptor)
    {
        for (ContentDescriptor contentType : simpleResource.getContentTypes ( ))
        {
            // Only the content type is compared; the parameters of the descriptors are not.
            if (contentType.getContentType ( ) == contentDescriptor.getContentType ( ))
            {
                return true;
            }
        }
        return false;
    }

    public Long getMaxAge ( )
    {
        return simpleResource.getMaxAge ( );
    }

    // A simple resource with no link stays out of resource discovery.
    public List<String> getResourceLinks ( )
    {
        // The default single link of the matching path is used only when the resource supplies a
        // link object; the contents of that link are not used.
        return (simpleResource.getResourceLink ( ) == null) ? null : ResourceHandler.super.getResourceLinks ( );
    }

    // Answers with the response code the simple resource gave.
    private Deferred<ResponseMessage> respond (RequestMessage requestMessage, ResponseMessage.ResponseCode responseCode)
    {
        // The code from the simple resource is passed through as it is, with no payload.
        return reactor.callDeferred (requestMessage.getProtocolContext ( ).createResponse ( )
            .setResponseCode (responseCode).setResourceHandler (this));
    }
}

/*
 * Lets tests inject requests into the core server without a network. A test builds a Request
 * through request, fills its package-private fields and calls send, which posts it on the shared
 * signal. The server handles it and answers through the same object acting as protocol context,
 * which completes the request's deferred with a Response the test then inspects. Lifecycle calls
 * only hand back deferreds from reactor.callDeferred, so no resources are opened or freed.
 */
package com.evdador.iot.server.core;

import com.evdador.iot.server.ContentDescriptor;
import com.evdador.iot.server.ProtocolContext;
import com.evdador.iot.server.ProtocolLayer;
import com.evdador.iot.server.RequestMessage;
import com.evdador.iot.server.ResourceHandler;
import com.evdador.iot.server.ResponseMessage;
import com.evdador.reaction.Deferred;
import com.evdador.reaction.Reactor;
import com.evdador.reaction.Signal;

import java.util.List;

// A protocol layer for the tests: the test signals requests, and each
// request records the response sent to it.
final class TestProtocol
    implements ProtocolLayer
{
    private final Reactor reactor;
    /**
     * Kept unrestricted here so Request.send can raise it, while listeners receive only the
     * restricted view.
     */
    private final Signal<RequestMessage> requestSignal;

    TestProtocol (Reactor reactor)
    {
        this.reactor = reactor;
        requestSignal = reactor.newSignal ( );
    }

    public Deferred<ProtocolLayer> initialise ( )
    {
        return reactor.callDeferred (this);
    }

    public Deferred<ProtocolLayer> teardown ( )
    {
        return reactor.callDeferred (this);
    }

    public Signal<RequestMessage> getTransactionRequestSignal ( )
    {
        return requestSignal.makeRestricted ( );
    }

    // Creates a request for the method and path.
    Request request (RequestMessage.RequestCode requestCode, String... uriPath)
    {
        return new Request (requestCode, uriPath);
    }

    // A request message that is its own protocol context.
    final class Request
        implements RequestMessage, ProtocolContext
    {
        /**
         * Only the method and path are set by the constructor; the other fields stay null unless a
         * test assigns them before send.
         */
        final RequestCode requestCode;
        final String[] uriPath;
        byte[] accessToken;
        String[] queryTerms;
        ContentDescriptor contentDescriptor;
        byte[] payloadData;
        List<byte[]> ifNoneMatchTagList;
        List<byte[]> ifMatchTagList;
        List<ContentDescriptor> acceptableContentTypes;
        /**
         * Each request has its own deferred, called only by transmitResponse, which ties one
         * response to one request.
         */
        private final Deferred<Response> response = reactor.newDeferred ( );

        Request (RequestCode requestCode, String[] uriPath)
        {
            this.requestCode = requestCode;
            this.uriPath = uriPath;
        }

        // Signals the request and waits for its response.
        Response send ( )
            throws Exception
        {
            // Signalling has to come first: the deferred is only called once the server, having
            // taken the request from the signal, transmits a response.
            requestSignal.signal (this);
            return response.defer ( );
        }

        public ProtocolContext getProtocolContext ( )
        {
            // Returning itself routes createResponse and transmitResponse back to this request and
            // its deferred.
            return this;
        }

        public RequestCode getRequestType ( )
        {
            return requestCode;
        }

        public byte[] getAccessToken ( )
        {
            return accessToken;
        }

        public String[] getUriPath ( )
        {
            return uriPath;
        }

        public String[] getQueryTerms ( )
        {
            return queryTerms;
        }

        public ContentDescriptor getContentDescriptor ( )
        {
            return contentDescriptor;
        }

        public byte[] getPayloadData ( )
        {
            return payloadData;
        }

        public List<byte[]> getIfNoneMatchTagList ( )
        {
            return ifNoneMatchTagList;
        }

        public List<byte[]> getIfMatchTagList ( )
        {
            return ifMatchTagList;
        }

        public List<ContentDescriptor> getAcceptableContentTypes ( )
        {
            return acceptableContentTypes;
        }

        public ResponseMessage createResponse ( )
        {
            return new Response ( );
        }

        public Deferred<Boolean> transmitResponse (ResponseMessage responseMessage)
        {
            // The cast accepts only Responses, as made by createResponse; another ResponseMessage
            // type raises ClassCastException.
            response.callback ((Response) responseMessage);
            return reactor.callDeferred (true);
        }

        public Deferred<Boolean> close ( )
        {
            // Closing leaves the response deferred uncalled.
            return reactor.callDeferred (true);
        }
    }

    // A response message whose fields the tests read.
    static final class Response
        implements ResponseMessage
    {
        /**
         * Fields are left package-private for assertions; a field whose setter was never called
         * stays null.
         */
        ResponseCode responseCode;
        ContentDescriptor contentDescriptor;
        byte[] payloadData;
        byte[] entityTag;

        public ResponseMessage setResponseCode (ResponseCode responseCode)
        {
            this.responseCode = responseCode;
            return this;
        }

        public ResponseMessage setContentDescriptor (ContentDescriptor contentDescriptor)
        {
            this.contentDescriptor = contentDescriptor;
            return this;
        }

        public ResponseMessage setPayloadData (byte[] payloadData)
        {
            this.payloadData = payloadData;
            return this;
        }

        public ResponseMessage setEntityTag (byte[] entityTag)
        {
            this.entityTag = entityTag;
            return this;
        }

        public ResponseMessage setMaxAge (Long maxAge)
        {
            // Max age is accepted and discarded, as is the resource handler below, so tests cannot
            // observe either.
            return this;
        }

        public ResponseMessage setResourceHandler (ResourceHandler resourceHandler)
        {
            return this;
        }
    }
}

/*
 * Builds a standalone CoAP server from its parts, in order: a file stash at `coap-example.stash`
 * in the working directory, an IoT server over that stash, a UDP CoAP port on loopback, and a CoAP
 * protocol layer over the port. The layer is attached to the server, and a `LastValueHandler` is
 * added at the single path segment "example". Each setup step waits on `defer()`, so a failure
 * surfaces as an exception from `main`. The main thread then joins itself, which never returns, so
 * the server runs until the JVM is killed.
 */
package com.evdador.iot.server.coap.example;

import com.evdador.coap.UdpCoapPort;
import com.evdador.iot.server.ContentDescriptor;
import com.evdador.iot.server.IotServer;
import com.evdador.iot.server.ProtocolLayer;
import com.evdador.iot.server.RequestMessage;
import com.evdador.iot.server.ResourceHandler;
import com.evdador.iot.server.ResponseMessage;
import com.evdador.iot.server.coap.core.IotServerCoapFactoryCore;
import com.evdador.iot.server.core.IotServerFactoryCore;
import com.evdador.reaction.Deferred;
import com.evdador.reaction.Reactor;
import com.evdador.reaction.ReactorCore;
import com.evdador.stash.FileStashFactory;
import com.evdador.stash.StashService;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

/** Example of the caller's part of the CoAP protocol layer: it owns a CoAP
 *  port on a loopback UDP port (5683 unless given as the argument), attaches
 *  the CoAP protocol layer over it to an IoT server and serves one resource,
 *  /example, which keeps the last value posted to it, until stopped.
 */
public final class CoapExample
{
    public static void main (String[] args) throws Exception
    {
        // A non-numeric argument makes `parseInt` throw, ending `main` before anything is set up.
        int port = (args.length > 0) ? Integer.parseInt (args[0]) : 5683;
        Reactor reactor = new ReactorCore ();
        StashService stashService = new FileStashFactory (reactor)
            .initStashService (new File ("coap-example.stash").toURI ().toString ()).defer ();
        IotServer iotServer = new IotServerFactoryCore (reactor).createIotServer (stashService).defer ();
        UdpCoapPort coapPort = new UdpCoapPort (reactor,
            new InetSocketAddress (InetAddress.getLoopbackAddress (), port));
        ProtocolLayer protocolLayer = new IotServerCoapFactoryCore (reactor)
            .createCoapProtocolLayer (coapPort).defer ();
        iotServer.attachProtocolLayer (protocolLayer).defer ();
        iotServer.addResourceHandler (new String[] {"example"}, new LastValueHandler (reactor));
        System.out.println ("Serving CoAP on udp://" + InetAddress.getLoopbackAddress ().getHostAddress ()
            + ":" + port + " until stopped.");
        // A thread joining itself waits forever, keeping the JVM and its server alive.
        Thread.currentThread ().join ();
    }

    /** A leaf resource which answers GET with the last value posted to it,
     *  in the content format it was posted in.
     */
    private static final class LastValueHandler
        implements ResourceHandler
    {
        private final Reactor reactor;
        /**
         * Null until `setResourceMatchingPath` is called. After that, only an exactly equal path
         * matches.
         */
        private String[] resourceMatchingPath = null;
        /**
         * Until the first POST, GET answers with an empty payload marked text/plain with no
         * parameters.
         */
        private ContentDescriptor contentDescriptor =
            new ContentDescriptor (ContentDescriptor.ContentType.TEXT_PLAIN, null);
        private byte[] value = new byte[0];

        LastValueHandler (Reactor reactor)
        {
            this.reactor = reactor;
        }

        public synchronized void setResourceMatchingPath (String[] resourceMatchingPath)
        {
            this.resourceMatchingPath = resourceMatchingPath;
        }

        public synchronized String[] getResourceMatchingPath ()
        {
            return resourceMatchingPath;
        }

        /**
         * Matches element by element with `Arrays.equals`, so deeper paths such as example/x do
         * not match.
         */
        public synchronized boolean hasResourcePath (String[] uriPath)
        {
            return Arrays.equals (uriPath, resourceMatchingPath);
        }

        public byte[] getEntityTag (String[] uriPath)
        {
            return null;
        }

        public boolean isLeafNode ()
        {
            return true;
        }

        /**
         * Synchronized with `restPost`, so a GET always sees a content descriptor and a value from
         * the same POST.
         */
        public synchronized Deferred<ResponseMessage> restGet (RequestMessage requestMessage,
                                                               ContentDescriptor acceptedContent)
        {
            return reactor.callDeferred (requestMessage.getProtocolContext ().createResponse ()
                .setResponseCode (ResponseMessage.ResponseCode.SUCCESS_CONTENT)
                .setContentDescriptor (contentDescriptor).setPayloadData (value));
        }

        public Deferred<ResponseMessage> restPut (RequestMessage requestMessage)
        {
            return null;
        }

        public synchronized Deferred<ResponseMessage> restPost (RequestMessage requestMessage)
        {
            // A POST with no content descriptor keeps the previous type but still replaces the
            // value. For example, after posting JSON and then posting with no format, the new
            // bytes are served as JSON.
            if (requestMessage.getContentDescriptor () != null)
            {
                contentDescriptor = requestMessage.getContentDescriptor ();
            }
            // A missing payload is stored as an empty array, so GET never sends a null payload.
            value = (requestMessage.getPayloadData () == null) ? new byte[0] : requestMessage.getPayloadData ();
            return reactor.callDeferred (requestMessage.getProtocolContext ().createResponse ()
                .setResponseCode (ResponseMessage.ResponseCode.SUCCESS_CHANGED));
        }

        public Deferred<ResponseMessage> restDelete (RequestMessage requestMessage)
        {
            return null;
        }

        /**
         * Accepts every content type, which lets POST store any format.
         */
        public synchronized boolean isValidContentType (String[] uriPath, ContentDescriptor contentDescriptor)
        {
            return true;
        }

        public Long getMaxAge ()
        {
            return null;
        }
    }
}

/*
 * Tests the CoAP protocol layer over real UDP on loopback. Before each test, a new IoT server is
 * built on a stash in a temporary folder, and its CoAP layer is attached on a free port. Requests
 * are built with Californium and serialized into one datagram each. Every reply is parsed and must
 * be an ACK carrying the request's message ID. The tests cover resource discovery and the refusal
 * codes for a missing path, a disallowed method, an unknown option and a request with no path.
 */
package com.evdador.iot.server.coap.core;

import static org.junit.Assert.*;

import com.evdador.coap.UdpCoapPort;
import com.evdador.iot.server.IotServer;
import com.evdador.iot.server.core.IotServerFactoryCore;
import com.evdador.reaction.Reactor;
import com.evdador.reaction.ReactorCore;
import com.evdador.stash.FileStashFactory;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.Option;
import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.coap.Response;
import org.eclipse.californium.core.network.serialization.UdpDataParser;
import org.eclipse.californium.core.network.serialization.UdpDataSerializer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Sends CoAP requests over UDP on loopback to an IoT server whose CoAP
 *  protocol layer runs over the port stand-in.
 */
public class CoapProtocolLayerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder ();

    private DatagramSocket client;
    private InetSocketAddress serverAddress;

    @Before
    public void startServer () throws Exception
    {
        Reactor reactor = new ReactorCore ();
        IotServer iotServer = new IotServerFactoryCore (reactor).createIotServer (new FileStashFactory (reactor)
            .initStashService (new File (folder.getRoot (), "test.stash").toURI ().toString ()).defer ()).defer ();
        // Binding to port 0 picks a free loopback port. The probe is closed before use so the
        // `UdpCoapPort` can bind that address.
        try (DatagramSocket probe = new DatagramSocket (0, InetAddress.getLoopbackAddress ()))
        {
            serverAddress = (InetSocketAddress) probe.getLocalSocketAddress ();
        }
        iotServer.attachProtocolLayer (new IotServerCoapFactoryCore (reactor)
            .createCoapProtocolLayer (new UdpCoapPort (reactor, serverAddress)).defer ()).defer ();
        client = new DatagramSocket (0, InetAddress.getLoopbackAddress ());
        // `receive` throws after five seconds without a reply, so a silent server fails the test
        // instead of hanging it.
        client.setSoTimeout (5000);
    }

    @After
    public void closeClient ()
    {
        client.close ();
    }

    private Response send (Request request, String... uriPath) throws Exception
    {
        // A fixed message ID lets the reply be matched to its request by checking that the ACK
        // echoes 42.
        request.setMID (42);
        request.setToken (new byte[] {7, 7});
        for (String segment : uriPath)
        {
            request.getOptions ().addUriPath (segment);
        }
        byte[] datagram = new UdpDataSerializer ().getByteArray (request);
        client.send (new DatagramPacket (datagram, datagram.length, serverAddress));
        // Replies longer than 2048 bytes would be cut off. `copyOf` trims the buffer to the
        // received length so the parser sees no trailing zeros.
        DatagramPacket packet = new DatagramPacket (new byte[2048], 2048);
        client.receive (packet);
        Response response = (Response) new UdpDataParser ()
            .parseMessage (Arrays.copyOf (packet.getData (), packet.getLength ()));
        assertEquals (CoAP.Type.ACK, response.getType ());
        assertEquals (42, response.getMID ());
        return response;
    }

    @Test
    public void discoveryAnswersInLinkFormat () throws Exception
    {
        Response response = send (Request.newGet (), ".well-known", "core");
        assertEquals (CoAP.ResponseCode.CONTENT, response.getCode ());
        // 40 is the content format number of `APP_LINK_FORMAT` in `ContentDescriptor`.
        assertEquals (40, response.getOptions ().getContentFormat ());
    }

    @Test
    public void requestsThatCannotBeServedAreRefused () throws Exception
    {
        assertEquals (CoAP.ResponseCode.NOT_FOUND, send (Request.newGet (), "no", "such").getCode ());
        assertEquals (CoAP.ResponseCode.METHOD_NOT_ALLOWED,
            send (Request.newPost (), ".well-known", "core").getCode ());
        Request unknownOption = Request.newGet ();
        // An option number the server does not know must be refused with BAD_OPTION, and the
        // payload names that number.
        unknownOption.getOptions ().addOption (new Option (13, new byte[0]));
        Response response = send (unknownOption, ".well-known", "core");
        assertEquals (CoAP.ResponseCode.BAD_OPTION, response.getCode ());
        assertEquals ("Unknown option(s) : 13", response.getPayloadString ());
        // A GET with no Uri-Path segments at all is answered with BAD_REQUEST.
        assertEquals (CoAP.ResponseCode.BAD_REQUEST, send (Request.newGet ()).getCode ());
    }
}

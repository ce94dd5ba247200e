package com.evdador.coap;

import com.evdador.reaction.Deferred;
import com.evdador.reaction.Reactor;
import com.evdador.reaction.Signal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.Message;
import org.eclipse.californium.core.coap.MessageFormatException;
import org.eclipse.californium.core.coap.Option;
import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.coap.Response;
import org.eclipse.californium.core.network.serialization.UdpDataParser;
import org.eclipse.californium.core.network.serialization.UdpDataSerializer;

/** Stand-in for the maker's CoAP library: a CoAP port on a UDP socket.
 *  Eclipse Californium decodes the datagrams and encodes the responses; a
 *  confirmable request is answered on its acknowledgement, any other with a
 *  non-confirmable response.
 */
public final class UdpCoapPort
    implements CoapPortHandle
{
    private final Reactor reactor;
    private final DatagramSocket socket;
    private final Signal<CoapRxMessage> receiveMessageSignal;
    private int nextMessageId = (int) (Math.random () * 0x10000);

    /** Binds the port to the address and starts receiving. */
    public UdpCoapPort (Reactor reactor, InetSocketAddress address) throws SocketException
    {
        this.reactor = reactor;
        socket = new DatagramSocket (address);
        receiveMessageSignal = reactor.newSignal ();
        Thread receiver = new Thread (this::receive, "coap-port-" + address);
        receiver.setDaemon (true);
        receiver.start ();
    }

    @Override
    public Signal<CoapRxMessage> getReceiveMessageSignal ()
    {
        return receiveMessageSignal.makeRestricted ();
    }

    @Override
    public CoapTxMessage newCoapResponseMessage (CoapRxMessage request)
    {
        return new TxMessage ((RxMessage) request);
    }

    @Override
    public Deferred<MessageCode> sendResponseMessage (CoapTxMessage response)
    {
        TxMessage txMessage = (TxMessage) response;
        Response coapResponse = new Response (CoAP.ResponseCode.valueOf (txMessage.messageCode.getRawCode ()));
        coapResponse.setToken (txMessage.request.request.getToken ());
        if (txMessage.request.request.isConfirmable ())
        {
            coapResponse.setType (CoAP.Type.ACK);
            coapResponse.setMID (txMessage.request.request.getMID ());
        }
        else
        {
            coapResponse.setType (CoAP.Type.NON);
            synchronized (this)
            {
                coapResponse.setMID (nextMessageId++ & 0xFFFF);
            }
        }
        coapResponse.getOptions ().addOptions (txMessage.options);
        coapResponse.setPayload (txMessage.payload);
        byte[] datagram = new UdpDataSerializer ().getByteArray (coapResponse);
        try
        {
            socket.send (new DatagramPacket (datagram, datagram.length, txMessage.request.source));
            return reactor.callDeferred (MessageCode.LOCAL_MESSAGE_SENT_OK);
        }
        catch (IOException exception)
        {
            return reactor.failDeferred (exception);
        }
    }

    /** Receives datagrams and signals the requests among them; malformed
     *  datagrams and empty messages are dropped. */
    private void receive ()
    {
        UdpDataParser parser = new UdpDataParser ();
        byte[] buffer = new byte[2048];
        while (!socket.isClosed ())
        {
            DatagramPacket packet = new DatagramPacket (buffer, buffer.length);
            try
            {
                socket.receive (packet);
                Message message = parser.parseMessage (Arrays.copyOf (packet.getData (), packet.getLength ()));
                if (message instanceof Request)
                {
                    receiveMessageSignal.signal (new RxMessage ((Request) message, packet.getSocketAddress ()));
                }
            }
            catch (IOException | MessageFormatException exception)
            {
                // Nothing to answer: go on with the next datagram.
            }
        }
    }

    /** A received request and its sender. */
    private static final class RxMessage
        implements CoapRxMessage
    {
        private final Request request;
        private final SocketAddress source;

        RxMessage (Request request, SocketAddress source)
        {
            this.request = request;
            this.source = source;
        }

        private List<Option> getOptions (OptionCode optionCode)
        {
            List<Option> options = new ArrayList<> ();
            for (Option option : request.getOptions ().asSortedList ())
            {
                if (option.getNumber () == optionCode.getNumber ())
                {
                    options.add (option);
                }
            }
            return options;
        }

        @Override
        public MessageCode getMessageCode ()
        {
            return MessageCode.fromRawCode (request.getRawCode ());
        }

        @Override
        public List<Integer> getUnknownOptions ()
        {
            List<Integer> unknownOptions = new ArrayList<> ();
            for (Option option : request.getOptions ().asSortedList ())
            {
                if (option.isCritical () && (OptionCode.fromNumber (option.getNumber ()) == null))
                {
                    unknownOptions.add (option.getNumber ());
                }
            }
            return unknownOptions.isEmpty () ? null : unknownOptions;
        }

        @Override
        public byte[] getOpaqueOption (OptionCode optionCode)
        {
            List<Option> options = getOptions (optionCode);
            return options.isEmpty () ? null : options.get (0).getValue ();
        }

        @Override
        public List<byte[]> getOpaqueRptOption (OptionCode optionCode)
        {
            List<byte[]> values = new ArrayList<> ();
            for (Option option : getOptions (optionCode))
            {
                values.add (option.getValue ());
            }
            return values.isEmpty () ? null : values;
        }

        @Override
        public List<String> getStringRptOption (OptionCode optionCode)
        {
            List<String> values = new ArrayList<> ();
            for (Option option : getOptions (optionCode))
            {
                values.add (option.getStringValue ());
            }
            return values.isEmpty () ? null : values;
        }

        @Override
        public Integer getIntegerOption (OptionCode optionCode)
        {
            List<Option> options = getOptions (optionCode);
            return options.isEmpty () ? null : options.get (0).getIntegerValue ();
        }

        @Override
        public byte[] getPayload ()
        {
            return (request.getPayloadSize () == 0) ? null : request.getPayload ();
        }
    }

    /** A response in the making, to a received request. */
    private static final class TxMessage
        implements CoapTxMessage
    {
        private final RxMessage request;
        private MessageCode messageCode = MessageCode.SERVER_INTERNAL_ERROR;
        private byte[] payload = null;
        private final List<Option> options = new ArrayList<> ();

        TxMessage (RxMessage request)
        {
            this.request = request;
        }

        @Override
        public CoapTxMessage setMessageCode (MessageCode messageCode)
        {
            this.messageCode = messageCode;
            return this;
        }

        @Override
        public CoapTxMessage setPayload (byte[] payload)
        {
            this.payload = payload;
            return this;
        }

        @Override
        public CoapTxMessage setPayloadString (String payload)
        {
            return setPayload (payload.getBytes (StandardCharsets.UTF_8));
        }

        @Override
        public CoapTxMessage setIntegerOption (OptionCode optionCode, int value)
        {
            options.add (new Option (optionCode.getNumber (), value));
            return this;
        }

        @Override
        public CoapTxMessage setLongIntegerOption (OptionCode optionCode, long value)
        {
            options.add (new Option (optionCode.getNumber (), value));
            return this;
        }

        @Override
        public CoapTxMessage setOpaqueOption (OptionCode optionCode, byte[] value)
        {
            options.add (new Option (optionCode.getNumber (), value));
            return this;
        }
    }
}

package com.evdador.coap;

import com.evdador.reaction.Deferred;
import com.evdador.reaction.Signal;

/** Stand-in for the maker's CoAP library: a CoAP port that signals the
 *  messages it receives and sends responses to them.
 */
public interface CoapPortHandle
{
    Signal<CoapRxMessage> getReceiveMessageSignal ();

    /** Creates a response addressed to the sender of a received request. */
    CoapTxMessage newCoapResponseMessage (CoapRxMessage request);

    /** Sends the response; resolves LOCAL_MESSAGE_SENT_OK once it is sent. */
    Deferred<MessageCode> sendResponseMessage (CoapTxMessage response);
}

package com.evdador.iot.server;

import com.evdador.reaction.Deferred;

/** The protocol side of one request and response transaction.
 */
public interface ProtocolContext
{
    /**
     * The response must be sent through this same context.
     */
    ResponseMessage createResponse ();

    /** Sends the response; resolves true once it has gone. */
    Deferred<Boolean> transmitResponse (ResponseMessage responseMessage);

    /** Ends the transaction without a response. */
    Deferred<Boolean> close ();
}

package com.evdador.iot.server;

import com.evdador.reaction.Deferred;
import com.evdador.reaction.Signal;

/** A protocol that carries REST requests to an IoT server.
 */
public interface ProtocolLayer
{
    /**
     * The request signal is available only once this has completed.
     */
    Deferred<ProtocolLayer> initialise ();

    Deferred<ProtocolLayer> teardown ();

    /** Gets the signal of received requests, or null when not active. */
    Signal<RequestMessage> getTransactionRequestSignal ();
}

package com.evdador.iot.server.coap.core;

import com.evdador.coap.CoapPortHandle;
import com.evdador.iot.server.ProtocolLayer;
import com.evdador.iot.server.coap.IotServerCoapFactory;
import com.evdador.reaction.Deferred;
import com.evdador.reaction.Reactor;

/** Implementation of the IoT server CoAP protocol layer factory. It contains
 *  methods which can be used to instantiate IoT server protocol layer 
 *  instances over existing CoAP protocol port objects.
 */
public class IotServerCoapFactoryCore
    implements IotServerCoapFactory
{
    // Internal data items.
    private final Reactor reactor;
    
    /** Constructor for the IoT server CoAP factory instances.
     *  @param reactor Instance of the reactor core provided by the base
     *  module.
     */
    public IotServerCoapFactoryCore (Reactor reactor)
    {
        // This single reactor is passed to every protocol layer the factory creates.
        this.reactor = reactor;
    }

    /** Instantiates a new CoAP protocol layer which can be used for creating
     *  IoT server instances.
     *  @param coapPortHandle The CoAP port handle which provides the CoAP
     *  port service to be used by the protocol layer.
     *  @return The deferred CoAP protocol layer, expressed as a deferred 
     *  protocol layer instance.
     */
    @Override
    public Deferred<ProtocolLayer> createCoapProtocolLayer (CoapPortHandle coapPortHandle)
    {
        // Each call builds a new idle layer. The caller must still call initialise before its
        // transaction request signal is non-null.
        return reactor.callDeferred (new CoapProtocolLayer (reactor, coapPortHandle));
    }    
}

package com.evdador.iot.server.coap;

import com.evdador.coap.CoapPortHandle;
import com.evdador.iot.server.ProtocolLayer;
import com.evdador.reaction.Deferred;

/** Interface definition for the IoT server CoAP factory base. Instances of
 *  this class contain methods which can be used to instantiate IoT server
 *  protocol layer instances over existing CoAP protocol port objects.
 */
public interface IotServerCoapFactory
{
    /** Instantiates a new CoAP protocol layer which can be used for creating
     *  IoT server instances.
     *  @param coapPortHandle The CoAP port handle which provides the CoAP
     *  port service to be used by the protocol layer.
     *  @return The deferred CoAP protocol layer, expressed as a deferred 
     *  protocol layer instance.
     */
    Deferred<ProtocolLayer> createCoapProtocolLayer (CoapPortHandle coapPortHandle);
}

package com.evdador.iot.server.coap.core;

import com.evdador.coap.CoapPortHandle;
import com.evdador.iot.server.ProtocolLayer;
import com.evdador.iot.server.RequestMessage;
import com.evdador.reaction.Deferred;
import com.evdador.reaction.Reactor;
import com.evdador.reaction.Signal;

/** This class provides an implementation of the CoAP RESTful application 
 *  transport layer. It allows arbitrary RESTful application layer entities 
 *  to be hosted using the CoAP protocol.
 */
public final class CoapProtocolLayer
    implements ProtocolLayer
{
    // Internal data items.
    private final Reactor reactor;
    /**
     * Null before initialise and after teardown. A non-null transactionRequestSignal is the only
     * test for the active state.
     */
    private final CoapPortHandle coapPortHandle;
    private CoapRequestHandler coapRequestHandler;
    private Signal<RequestMessage> transactionRequestSignal;
    
    /** Constructor for the CoAP protocol layer instances.
     *  @param reactor Reference to the Reactor core services.
     *  @param coapPortHandle Reference to the CoAP port handle.
     */
    CoapProtocolLayer (Reactor reactor, CoapPortHandle coapPortHandle)
    {
        // The constructor allocates nothing, so a new layer is idle until initialise is called.
        this.reactor = reactor;
        this.coapPortHandle = coapPortHandle;
        coapRequestHandler = null;
        transactionRequestSignal = null;
    }        

    /** Used to initialise the protocol layer instance prior to adding one or
     *  more transport specific endpoints. This may be used to perform
     *  operations such as allocating and initialising shared transport
     *  resources.
     *  @return The deferred completion status.
     */
    @Override
    public synchronized Deferred<ProtocolLayer> initialise ()
    {
        // Check for a valid idle state. Initialisation can only be performed
        // once per instance.
        if (transactionRequestSignal != null)
        {
            // A second initialise without an intervening teardown is rejected. Teardown clears the
            // fields, so the layer can be initialised again afterwards.
            throw new IllegalStateException 
                ("CoAP protocol layer already initialised.");
        }
        
        // Add the CoAP request handler to the port handle receive message 
        // signal to instantiate the transaction request events. 
        coapRequestHandler = new CoapRequestHandler (reactor, coapPortHandle);
        // Stored before the handler is subscribed, so the layer already counts as active, and its
        // signal can be fetched, before any received message reaches the handler.
        transactionRequestSignal = coapRequestHandler.getTransactionRequestSignal();
        coapPortHandle.getReceiveMessageSignal().subscribe (coapRequestHandler);
        // Completion is reported through a deferred that carries this layer.
        return reactor.callDeferred (this);
    }

    /** Used to terminate any ongoing operations and tear down the protocol 
     *  layer instance after removing all transport specific endpoints. This 
     *  should cause transport layers to release any shared transport 
     *  resources as part of the tear down procedure.
     *  @return The deferred completion status.
     */
    @Override
    public synchronized Deferred<ProtocolLayer> teardown ()
    {
        // Check for an active state. Teardown can only be performed once 
        // for each initialisation.
        if (transactionRequestSignal == null)
        {
            // This is rejected both when initialise never ran and when teardown is repeated.
            throw new IllegalStateException 
                ("CoAP protocol layer not active on teardown request.");
        }

        // Remove the CoAP request handler from the port handle receive 
        // message signal to stop the transaction request events. 
        coapPortHandle.getReceiveMessageSignal().unsubscribe (coapRequestHandler);
        // Cleared only after unsubscribing, which returns the layer to the idle state checked by
        // initialise.
        transactionRequestSignal = null;
        coapRequestHandler = null;
        return reactor.callDeferred (this);  
    }

    /** Used to get the signal in protocol layer instances implementing the 
     *  Signallable interface for asynchronously servicing incoming 
     *  transaction requests over transport connections.
     *  @return The transaction request signal.
     */
    @Override
    public synchronized Signal<RequestMessage> getTransactionRequestSignal ()
    {
        // Null while the layer is idle, so callers must initialise first.
        return transactionRequestSignal;
    }    
}

package com.evdador.iot.server.coap.core;

import com.evdador.iot.server.coap.IotServerCoapFactory;
import com.evdador.reaction.Reactor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/** Bundle activator class for the CoAP protocol extension bundle. This
 *  publishes and manages a CoAP protocol layer factory service instance that
 *  may be used to instantiate CoAP protocol layers which can be attached to
 *  a given CoAP endpoint instance.
 */
public class IotServerCoapActivator
    implements BundleActivator,
               ServiceTrackerCustomizer<Reactor,Reactor>
{
    // Logging reference string used to group all log output from this bundle.
    private final static String LOGGER_REFERENCE = "com.evdador.iot.server.coap";

    // Internal data items.
    private Reactor reactor;
    private BundleContext context;
    private ServiceTracker<Reactor,Reactor> reactorTracker;
    private IotServerCoapFactory iotServerCoapFactory;
    private ServiceRegistration<IotServerCoapFactory> iotServerCoapFactoryService;
    
    /** Constructor for the IoT server CoAP protocol activator class.
     */
    public IotServerCoapActivator ()
    {
        reactor = null;
        iotServerCoapFactory = null;
    }
    
    // Start method used to register a service tracker for Reactor instances.
    @Override
    public synchronized void start (BundleContext context)
    {
        this.context = context;
        // The tracker calls back into this object. open() can call addingService at once if a
        // Reactor is already registered.
        reactorTracker = new ServiceTracker<> (context, Reactor.class.getName(), this);
        reactorTracker.open();
    }

    // Adding service method used to only register the IoT server CoAP service 
    // for the case where the Reactor service instance has been successfully 
    // added and is detected by the service tracker.  
    @Override
    public synchronized Reactor addingService (ServiceReference<Reactor> reference)
    {
        Logger logger;
        
        // Only the first Reactor is used. Returning null for any other one tells the tracker not
        // to track it, so removedService never fires for it.
        if (reactor == null)
        {
            reactor = context.getService (reference);
            logger = reactor.getLogger (LOGGER_REFERENCE);
            logger.log (Level.INFO, "Starting IoT server CoAP protocol service.");
                
            // Create a new instance of the CoAP protocol factory core 
            // implementation and register it as a OSGi service ...
            iotServerCoapFactory = new IotServerCoapFactoryCore (reactor);
            // The factory is published only once a Reactor exists, since it needs the Reactor to
            // be built.
            iotServerCoapFactoryService = context.registerService 
                (IotServerCoapFactory.class, iotServerCoapFactory, null);
            return reactor;
        }            
        return null;
    }

    // Stop method used to deregister the service tracker for Reactor
    // instances. 
    @Override
    public synchronized void stop (BundleContext context)
    {
        // The factory is unregistered before the tracker closes, while the Reactor it uses is
        // still held.
        if (reactor != null)
        {
            // Remove the IoT server CoAP protocol service ...
            iotServerCoapFactoryService.unregister();
            iotServerCoapFactoryService = null;
            iotServerCoapFactory = null;
            reactor = null;
        }
        
        // Close the service tracker for Reactor instances. 
        reactorTracker.close();
        reactorTracker = null;
    }
    
    // Removed service method used to remove the IoT server CoAP service 
    // instance if the Reactor service instance is removed.
    @Override
    public synchronized void removedService (ServiceReference<Reactor> reference, 
                                             Reactor service)
    {
        if (reactor != null)
        {
            iotServerCoapFactoryService.unregister();
            iotServerCoapFactoryService = null;
            iotServerCoapFactory = null;
            reactor = null;
        }            
        // Balances the getService call in addingService.
        context.ungetService (reference);
    }

    // Modified service method which handles changes to Reactor instances. 
    // This is not expected to happen and is treated as a severe logging 
    // error.
    @Override
    public synchronized void modifiedService (ServiceReference<Reactor> reference, 
                             Reactor service)
    {
        Logger logger;

        // The logger comes from the modified service itself, not from the stored reactor field.
        logger = service.getLogger (LOGGER_REFERENCE);
        logger.log (Level.SEVERE, "The Reaction service should not normally perform service modifications.");
    }
}

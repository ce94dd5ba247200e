package com.evdador.iot.server.core;

import com.evdador.iot.server.IotServerFactory;
import com.evdador.reaction.Reactor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The bundle activator used to register the IoT server support bundle. It uses
 * the Reaction service registered by the reaction bundle for servicing the
 * request and reply processing.
 */
public class IotServerActivator
   implements
   BundleActivator,
   ServiceTrackerCustomizer<Reactor, Reactor>
{

   // Logger associated with the main bundle context.
   private static final String LOGGER_REFERENCE = "com.evdador.iot.server";

   // Reactor instance retrieved from the bundle context.
   private Reactor reactor = null;

   // Bundle context used for registering services.
   private BundleContext context;

   // Reactor service tracker used to manage reactor service availability.
   private ServiceTracker<Reactor, Reactor> reactorTracker;

   // IoT server factory main bundle service.
   private IotServerFactory iotServerFactory = null;

   // IoT server factory service registration handle.
   private ServiceRegistration<IotServerFactory> iotServerFactoryService;


   /**
    * The tracker is opened here rather than the service looked up once, so the factory is
    * registered whenever a Reactor appears and withdrawn when it goes.
    */
   @Override
   public synchronized void start ( BundleContext context )
   {
      this.context = context;
      reactorTracker =
         new ServiceTracker<Reactor, Reactor> ( context,
            Reactor.class.getName (), this );
      reactorTracker.open ();
   }


   @Override
   public synchronized Reactor addingService ( ServiceReference<Reactor> reference )
   {
      // Only the first Reactor is used. Returning null for any later one leaves it untracked, so
      // removedService is never called for it.
      if ( reactor == null ) {
         reactor = context.getService ( reference );
         Logger logger = reactor.getLogger ( LOGGER_REFERENCE );
         logger.log ( Level.INFO, "Starting IoT server HTTP protocol service." );
         iotServerFactory = new IotServerFactoryCore ( reactor );
         // The factory is published only after the Reactor is held, so users of IotServerFactory
         // never see it without one.
         iotServerFactoryService = context.registerService (
            IotServerFactory.class, iotServerFactory, null );
         return (reactor);
      }
      return (null);
   }


   @Override
   public synchronized void stop ( BundleContext context )
   {
      // Unregistering and clearing reactor before closing the tracker lets the removedService
      // calls made by close skip a second unregister.
      if ( reactor != null ) {
         iotServerFactoryService.unregister ();
         iotServerFactoryService = null;
         iotServerFactory = null;
         reactor = null;
      }
      reactorTracker.close ();
      reactorTracker = null;
   }


   @Override
   public synchronized void removedService (
      ServiceReference<Reactor> reference, Reactor service )
   {
      if ( reactor != null ) {
         iotServerFactoryService.unregister ();
         iotServerFactoryService = null;
         iotServerFactory = null;
         reactor = null;
      }
      // This balances the getService call made in addingService for the tracked Reactor.
      context.ungetService ( reference );
   }


   @Override
   public synchronized void modifiedService (
      ServiceReference<Reactor> reference, Reactor service )
   {
      Logger logger = service.getLogger ( LOGGER_REFERENCE );
      // A modification is only logged; the held Reactor and the factory stay as they are.
      logger.log ( Level.SEVERE,
         "The Reaction service should not normally perform service modifications." );
   }
}

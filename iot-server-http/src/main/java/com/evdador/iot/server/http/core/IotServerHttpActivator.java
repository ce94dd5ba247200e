package com.evdador.iot.server.http.core;

import com.evdador.iot.server.http.IotServerHttpFactory;
import com.evdador.reaction.Reactor;

import java.util.logging.Level;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * IoT server HTTP activator is used to set up the service framework core in
 * reaction to a valid reaction service instance being obtained.
 */
public class IotServerHttpActivator implements BundleActivator,
  ServiceTrackerCustomizer<Reactor, Reactor> {

  /* Logger interface reference and logger instance name. */
  private static final String LOGGER_REFERENCE = "com.evdador.iot.server.http";

  /* Locally held references to the Reaction service interface, bundle context
   * and tracker instance for the Reaction service interface.
   */
  private Reactor reactor;
  private BundleContext context;
  private ServiceTracker<Reactor, Reactor> reactorTracker;
  
  /* The IoT server HTTP service factory core instance and the associated
   * service registration reference.
   */
  private IotServerHttpFactoryCore iotServerHttpFactory;
  private ServiceRegistration<IotServerHttpFactory> iotServerHttpFactoryService;
 
  
  /**
   * Bundle activator constructor.
   */
  public IotServerHttpActivator () {
    reactor = null;
    iotServerHttpFactory = null;
  }


  /*
   * Starts the activator by recording the bundle context reference. It also
   * constructs the service tracker to start monitoring for changes in the
   * Reaction service interface.
   */
  @Override
  synchronized public void start (BundleContext context) {
    this.context = context;
    // Passing this as the customizer routes the tracker's add, modify and remove callbacks to the
    // methods below.
    reactorTracker = new ServiceTracker<Reactor, Reactor>
        (context, Reactor.class.getName (), this);
    reactorTracker.open ();
  }


  /*
   * Handles valid service references for the Reaction service interface.
   * It stores and configures the Reaction service reference and uses it to
   * activate the IoT server HTTP service factory core.
   */
  @Override
  synchronized public Reactor addingService (ServiceReference<Reactor> reference) {
    // Only the first Reactor is used.
    if (reactor == null) {
      reactor = context.getService (reference);
      reactor.getLogger (LOGGER_REFERENCE)
          .log (Level.INFO, "Starting IoT server HTTP protocol service.");
      iotServerHttpFactory = new IotServerHttpFactoryCore (reactor);
      iotServerHttpFactoryService = context.registerService
          (IotServerHttpFactory.class, iotServerHttpFactory, null);
      return reactor;
    }
    // Returning null tells the tracker not to track this reference, so removedService is only
    // called for the reactor in use.
    return null;
  }


  /*
   * On bundle shutdown the service tracker is closed and service references
   * are cleaned up.
   */
  @Override
  synchronized public void stop (BundleContext context) {
    // The factory registration exists exactly while reactor is non-null.
    if (reactor != null) {
      iotServerHttpFactoryService.unregister ();
      iotServerHttpFactoryService = null;
      iotServerHttpFactory = null;
      reactor = null;
    }
    // Closing the tracker calls removedService for the tracked reactor. Because the fields were
    // cleared above, that call only releases the reference and does not unregister twice.
    reactorTracker.close ();
    reactorTracker = null;
  }


  /*
   * If the Reaction service is removed while the IoT server HTTP service
   * factory core is still active, the factory service is unregistered and
   * the service references are cleaned up.
   */
  @Override
  synchronized public void removedService
    (ServiceReference<Reactor> reference, Reactor service) {
    if (reactor != null) {
      iotServerHttpFactoryService.unregister ();
      iotServerHttpFactoryService = null;
      iotServerHttpFactory = null;
      reactor = null;
    }
    // This balances the getService in addingService and runs even when stop has already cleared
    // the fields.
    context.ungetService (reference);
  }


  /*
   * All Reaction service references should be unique and persistent implying
   * that no changes will occur to the Reaction service once it has been
   * successfully created for the first time. This implies that the 
   * modifiedService handler should never be called for the same Reaction
   * service reference. If a service modification attempt is detected then
   * it can be flagged as a severe error since this should never occur.
   */
  @Override
  synchronized public void modifiedService
    (ServiceReference<Reactor> reference, Reactor service) {
    // The modification is only logged; the factory keeps the reactor it already holds.
    service.getLogger (LOGGER_REFERENCE)
        .log (Level.SEVERE, "The Reaction service should not normally " +
              "perform service modifications.");
  }
}

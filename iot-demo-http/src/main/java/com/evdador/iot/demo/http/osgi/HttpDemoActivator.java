package com.evdador.iot.demo.http.osgi;

import com.evdador.cbor.CborBaseService;
import com.evdador.iot.demo.http.ConsoleCommand;
import com.evdador.iot.demo.http.IotDemoServerRunner;
import com.evdador.iot.server.IotServerFactory;
import com.evdador.iot.server.http.IotServerHttpFactory;
import com.evdador.reaction.Reactor;
import com.evdador.reaction.Signal;
import com.evdador.reaction.Signalable;
import com.evdador.stash.StashFactory;

import java.net.InetAddress;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Handles activation and deactivation of the HTTP demo application bundle within the OSGi framework.
 */
public class HttpDemoActivator implements BundleActivator {
	
	/* Trackers for required OSGi services. */
	private final CommonTracker<Reactor> reactor = new CommonTracker<Reactor>();
	private final CommonTracker<StashFactory> stashFactory = new CommonTracker<StashFactory>();
	private final CommonTracker<IotServerFactory> iotServerFactory = new CommonTracker<IotServerFactory>();
	private final CommonTracker<IotServerHttpFactory> iotServerHttpFactory = new CommonTracker<IotServerHttpFactory>();
	private final CommonTracker<CborBaseService> cborBaseService = new CommonTracker<CborBaseService>();
	
	/* The bundle context. */
	private BundleContext context;

	/* Service tracker objects. */
	private ServiceTracker<Reactor, Reactor> reactorTracker;
	private ServiceTracker<StashFactory, StashFactory> stashFactoryTracker;
	private ServiceTracker<IotServerFactory, IotServerFactory> iotServerFactoryTracker;
	private ServiceTracker<IotServerHttpFactory, IotServerHttpFactory> iotServerHttpFactoryTracker;
	private ServiceTracker<CborBaseService, CborBaseService> cborBaseServiceTracker;

	/* References to the GUI console, log target and IoT demo server runner objects. */
	private SimpleSwingConsole guiConsole = null; 
	private OsgiLogTarget osgiLogTarget = null;
	private IotDemoServerRunner iotDemoServerRunner = null;

	/**
	 * OSGi framework bundle start handler for HTTP demo application.
	 */
	@Override
	public synchronized void start(BundleContext context) throws Exception {
		this.context = context;
		/* Create the log target first so that it receives all the activity logs. */
		osgiLogTarget = new OsgiLogTarget();
		osgiLogTarget.start(context);
		// The console must exist before any tracker opens; otherwise the setup gate fails for
		// services already present and is not retried.
		guiConsole = new SimpleSwingConsole();
		reactorTracker = new ServiceTracker<Reactor, Reactor>(context, Reactor.class.getName(), reactor);
		// Opening can call addingService at once on this thread for services already registered.
		// That re-enters this synchronized method's lock and may run commonSetup before start
		// returns.
		reactorTracker.open();
		stashFactoryTracker = new ServiceTracker<StashFactory, StashFactory>(context, StashFactory.class.getName(),
				stashFactory);
		stashFactoryTracker.open();
		iotServerFactoryTracker = new ServiceTracker<IotServerFactory, IotServerFactory>(context,
				IotServerFactory.class.getName(), iotServerFactory);
		iotServerFactoryTracker.open();
		iotServerHttpFactoryTracker = new ServiceTracker<IotServerHttpFactory, IotServerHttpFactory>(context,
				IotServerHttpFactory.class.getName(), iotServerHttpFactory);
		iotServerHttpFactoryTracker.open();
		cborBaseServiceTracker = new ServiceTracker<CborBaseService, CborBaseService>(context,
				CborBaseService.class.getName(), cborBaseService);
		cborBaseServiceTracker.open();
	}

	/**
	 * OSGi framework bundle stop handler for the HTTP demo application. This closes
	 * the service trackers and stops the log target.
	 */
	@Override
	public synchronized void stop(BundleContext context) throws Exception {
		guiConsole.getPrintStream().println("*** Terminating Simple IoT HTTP Server Demo ***");
		// Closing a tracker calls removedService for its held service, so this first close already
		// tears down the runner while the other services are still held.
		reactorTracker.close();
		reactorTracker = null;
		stashFactoryTracker.close();
		stashFactoryTracker = null;
		iotServerFactoryTracker.close();
		iotServerFactoryTracker = null;
		iotServerHttpFactoryTracker.close();
		iotServerHttpFactoryTracker = null;
		cborBaseServiceTracker.close();
		cborBaseServiceTracker = null;
		osgiLogTarget.stop();
		osgiLogTarget = null;
		// With the console cleared, no later addingService can pass the setup gate.
		guiConsole = null;
	}
	
	/**
	 * Common setup call is used to instantiate the main IoT demo server runner
	 * object. This will be deferred until all the required OSGi services are able
	 * to be satisfied and will be shut down if any of the required services is
	 * removed.
	 */
	private synchronized void commonSetup() {
		// Setup runs once, only when every service is held and the console exists; the null runner
		// check stops a re-added service from starting a second runner.
		if (iotDemoServerRunner == null && reactor.isReady() && stashFactory.isReady() && iotServerFactory.isReady()
				&& iotServerHttpFactory.isReady() && cborBaseService.isReady() && guiConsole != null) {

			/* Attempt to start the server, tearing down again on any exception. */
			try {
				String sensorSubnet = context.getProperty("com.evdador.demo.sensor_subnet_address");
				// A missing property gives a null address; an unresolvable one throws and falls
				// into the catch below.
				InetAddress sensorAddress = (sensorSubnet == null) ? null : InetAddress.getByName(sensorSubnet);
				String httpsFilename = context.getProperty("com.evdador.demo.https_keystore_filename");
				String httpsStorePassword = context.getProperty("com.evdador.demo.https_keystore_password");
				String httpsCertPassword = context.getProperty("com.evdador.demo.https_certificate_password");
				// The keystore is passed only when all three properties are set, as filename,
				// store password and certificate password; otherwise it is null.
				String[] httpsKeystore = ((httpsFilename == null) || (httpsStorePassword == null)
						|| (httpsCertPassword == null)) ? null
								: new String[] { httpsFilename, httpsStorePassword, httpsCertPassword };

				guiConsole.setup(reactor.getService(), osgiLogTarget.getMessageInputStream()).defer();
				guiConsole.getCommandSignal().subscribe(new QuitCommandHandler());
				guiConsole.getPrintStream().println("*** Running Simple IoT HTTP Server Demo ***");
				iotDemoServerRunner = new IotDemoServerRunner();
				iotDemoServerRunner.setup(reactor.getService(), stashFactory.getService(), iotServerFactory.getService(),
						iotServerHttpFactory.getService(), cborBaseService.getService(), guiConsole.getCommandSignal(),
						guiConsole.getPrintStream(), sensorAddress, httpsKeystore);
			} catch (Exception e) {
				// Teardown acts only if the runner has already been assigned; a failure before
				// that leaves it doing nothing.
				e.printStackTrace();
				commonTeardown();
			}
		}
	}

	/**
	 * Common teardown call is used to terminate the main IoT demo application runner
	 * and any associated resources.
	 */
	private synchronized void commonTeardown() {
		if (iotDemoServerRunner != null) {
			guiConsole.getPrintStream().println("*** Suspending Simple IoT HTTP Server Demo ***");
			try {
				// Exceptions are caught so that the runner reference is still cleared below,
				// letting a later service arrival set up again.
				guiConsole.teardown();
				iotDemoServerRunner.teardown();
			} catch (Exception e) {
				e.printStackTrace();
			}
			iotDemoServerRunner = null;
		}
	}
	
	/**
	 * Gets a reference to the current bundle context.
	 * 
	 * @return Reference to the bundle context.
	 */
	private synchronized BundleContext getContext() {
		return context;
	}


	/**
	 * Console command handler for the 'quit' command, which is also posted on
	 * closing the console display. It stops the OSGi framework, so that the
	 * demo is shut down by the usual bundle stop handlers.
	 */
	private class QuitCommandHandler implements Signalable<ConsoleCommand> {

		@Override
		public void onSignal(Signal<ConsoleCommand> signalKey, ConsoleCommand command) {
			if (command.getCommandName().equals("quit")) {
				command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_OK);
				try {
					// Stopping the system bundle shuts down the whole framework, which in turn
					// runs this bundle's stop handler.
					getContext().getBundle(Constants.SYSTEM_BUNDLE_ID).stop();
				} catch (BundleException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Service tracker customizer for a single required OSGi service, which runs the
	 * common set up and tear down functions as the service is added or removed.
	 */
	private class CommonTracker<T> implements ServiceTrackerCustomizer<T, T> {

		/* Guarded by the activator's lock, which set up and tear down take. */
		private T service = null;
		private T getService() {
			return service;
		}
		private boolean isReady() {
			return service != null;
		}

		@Override
		public T addingService(ServiceReference<T> reference) {
			synchronized (HttpDemoActivator.this) {
				// Only the first matching service is held. Returning null for any other tells the
				// tracker not to track it, so it never reaches removedService.
				if (service == null) {
					service = getContext().getService(reference);
					commonSetup();
					return service;
				}
				return null;
			}
		}

		@Override
		public void modifiedService(ServiceReference<T> reference, T serviceObject) {
			/* No action required. */
		}

		@Override
		public void removedService(ServiceReference<T> reference, T serviceObject) {
			synchronized (HttpDemoActivator.this) {
				if (service != null) {
					service = null;
					commonTeardown();
				}
				// This balances the getService in addingService for the one tracked reference.
				getContext().ungetService(reference);
			}
		}
	}
}

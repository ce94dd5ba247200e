package com.evdador.iot.demo.http.osgi;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Receives the diagnostic output from the OSGi framework and redirects it to an
 * internal message stream for subsequent display.
 */
public class OsgiLogTarget implements LogListener, ServiceTrackerCustomizer<LogReaderService, LogReaderService> {

	/* OSGi bundle context object. */
	private BundleContext bundleContext;

	/* Log reader service tracker object. */
	private ServiceTracker<LogReaderService, LogReaderService> logReaderServiceTracker;

	/* Set to hold detected log reader services. */
	private final Set<LogReaderService> logReaderServiceSet = new HashSet<LogReaderService>();

	/* Internal logging output stream. */
	private PrintStream logMessageStream = null;

	/* Internal log message input stream. */
	private PipedInputStream messageInputStream = null;

	/**
	 * Carries out internal log target set up and performs initial registration to
	 * listen for log messages.
	 */
	public synchronized void start(BundleContext context) {

		/* Create the service tracker for detecting log reader services. */
		bundleContext = context;
		// bundleContext is assigned before the tracker opens because open() can call addingService
		// at once for log reader services already registered, and addingService needs it.
		logReaderServiceTracker = new ServiceTracker<LogReaderService, LogReaderService>(context,
				LogReaderService.class.getName(), this);
		logReaderServiceTracker.open();

		/* Allocate the input and output log pipes. */
		messageInputStream = new PipedInputStream();
		try {
			// If connecting the pipe fails, logMessageStream stays null and logged() then drops
			// every entry.
			logMessageStream = new PrintStream(new PipedOutputStream(messageInputStream));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Carries out internal log target tear down and removes any registered log
	 * message listeners.
	 */
	public synchronized void stop() {
		// Closing the tracker calls removedService for each tracked service, which already
		// detaches this listener; the loop covers any service still left in the set.
		logReaderServiceTracker.close();
		for (LogReaderService logReaderService : logReaderServiceSet) {
			logReaderService.removeLogListener(this);
		}
		logReaderServiceSet.clear();
		// Closing the write side lets the reader reach end of stream. Entries that arrive after
		// this see a null stream and are dropped.
		logMessageStream.close();
		logMessageStream = null;
		messageInputStream = null;
	}

	/**
	 * Gets the log message input stream, so that it can be incorporated into a
	 * unified output stream controlled by another entity.
	 * 
	 * @return Reference to the created input stream.
	 */
	public synchronized InputStream getMessageInputStream() {
		// Null before start() and after stop().
		return messageInputStream;
	}

	/**
	 * Performs service addition by registering for log messages from the newly
	 * added LogReaderService object.
	 */
	@Override
	public synchronized LogReaderService addingService(ServiceReference<LogReaderService> reference) {
		LogReaderService logReaderService = bundleContext.getService(reference);
		// The set makes sure the listener is added at most once per service object, even if the
		// same object comes back under another reference.
		if (!logReaderServiceSet.contains(logReaderService)) {
			logReaderServiceSet.add(logReaderService);
			logReaderService.addLogListener(this);
		}
		return logReaderService;
	}

	/**
	 * LogReaderService object modification is ignored.
	 */
	@Override
	public void modifiedService(ServiceReference<LogReaderService> reference, LogReaderService service) {
		/* No action required. */
	}

	/**
	 * Updates the internal logging target state to remove any registered log
	 * message listeners.
	 */
	@Override
	public synchronized void removedService(ServiceReference<LogReaderService> reference, LogReaderService service) {
		if (logReaderServiceSet.contains(service)) {
			logReaderServiceSet.remove(service);
			service.removeLogListener(this);
		}
	}

	/**
	 * Routes received log messages to the internal output stream formatted in the
	 * form "<LEVEL> : {<bundle>} <message>", where the bundle name is omitted for
	 * the reaction bundle.
	 */
	@Override
	public synchronized void logged(LogEntry logEntry) {
		if ((logEntry.getMessage() != null) && (logMessageStream != null)) {
			StringBuilder builder = new StringBuilder();
			// The default label sits on the LOG_ERROR case, so any unknown level is shown as
			// "ERROR : ".
			switch (logEntry.getLevel()) {
			case LogService.LOG_INFO:
				builder.append("INFO : ");
				break;
			case LogService.LOG_WARNING:
				builder.append("WARNING : ");
				break;
			case LogService.LOG_DEBUG:
				builder.append("DEBUG : ");
				break;
			default:
			case LogService.LOG_ERROR:
				builder.append("ERROR : ");
				break;
			}
			// Example: a DEBUG entry from bundle "a.b" with message "m" prints "DEBUG : {a.b} m".
			// The same entry from com.evdador.reaction prints "DEBUG : m".
			String bundleName = logEntry.getBundle().getSymbolicName();
			if (!bundleName.equals("com.evdador.reaction")) {
				builder.append('{').append(bundleName).append("} ");
			}
			builder.append(logEntry.getMessage());
			logMessageStream.println(builder.toString());
			if (logEntry.getException() != null) {
				logEntry.getException().printStackTrace(logMessageStream);
			}
			// The pipe buffer holds 1024 bytes by default, and writes block while it is full. A
			// reader that stops draining therefore stalls logged() while it holds this object's
			// lock.
			logMessageStream.flush();
		}
	}
}

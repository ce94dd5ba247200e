package com.evdador.reaction;

import com.evdador.cbor.CborBaseService;
import com.evdador.cbor.JacksonCborService;
import com.evdador.stash.FileStashFactory;
import com.evdador.stash.StashFactory;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/** Stand-in for the maker's Reaction, Stash and CBOR bundles: registers one
 *  reactor, one stash factory and one CBOR service, and hands the records of
 *  the reactor's loggers to the OSGi log service when one is there.
 */
public final class ReactionActivator
    implements BundleActivator
{
    private final ReactorCore reactor = new ReactorCore ();
    private ServiceTracker<LogService, LogService> logServiceTracker;

    @Override
    public void start (BundleContext context)
    {
        logServiceTracker = new ServiceTracker<> (context, LogService.class, null);
        logServiceTracker.open ();
        reactor.setLogHandler (new LogServiceHandler ());
        context.registerService (Reactor.class, reactor, null);
        context.registerService (StashFactory.class, new FileStashFactory (reactor), null);
        context.registerService (CborBaseService.class, new JacksonCborService (), null);
    }

    @Override
    public void stop (BundleContext context)
    {
        reactor.setLogHandler (null);
        logServiceTracker.close ();
    }

    /** Forwards log records to the OSGi log service, if there is one. */
    private final class LogServiceHandler
        extends Handler
    {
        @SuppressWarnings ("deprecation")
        @Override
        public void publish (LogRecord record)
        {
            LogService logService = logServiceTracker.getService ();
            if (logService != null)
            {
                int level = record.getLevel ().intValue ();
                int osgiLevel = (level >= Level.SEVERE.intValue ()) ? LogService.LOG_ERROR
                    : (level >= Level.WARNING.intValue ()) ? LogService.LOG_WARNING
                    : (level >= Level.INFO.intValue ()) ? LogService.LOG_INFO : LogService.LOG_DEBUG;
                logService.log (osgiLevel, record.getMessage (), record.getThrown ());
            }
        }

        @Override
        public void flush ()
        {
        }

        @Override
        public void close ()
        {
        }
    }
}

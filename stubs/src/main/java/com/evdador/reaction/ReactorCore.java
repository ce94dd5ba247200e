package com.evdador.reaction;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;

/** Stand-in for the maker's Reaction library: the one reactor
 *  implementation, over a pool of daemon threads.
 */
public final class ReactorCore
    implements Reactor
{
    private final ExecutorService threadPool = Executors.newCachedThreadPool (runnable ->
    {
        Thread thread = new Thread (runnable, "reactor");
        thread.setDaemon (true);
        return thread;
    });
    private final Map<String, Logger> loggers = new HashMap<> ();
    private Handler logHandler = null;

    @Override
    public <T> Deferred<T> newDeferred ()
    {
        return new DeferredCore<T> ();
    }

    @Override
    public <T> Deferred<T> callDeferred (T value)
    {
        Deferred<T> deferred = new DeferredCore<T> ();
        deferred.callback (value);
        return deferred;
    }

    @Override
    public <T> Deferred<T> failDeferred (Exception exception)
    {
        Deferred<T> deferred = new DeferredCore<T> ();
        deferred.errback (exception);
        return deferred;
    }

    @Override
    public <T, U> Deferred<U> runThread (Threadable<T, U> task, T input)
    {
        Deferred<U> deferred = new DeferredCore<U> ();
        threadPool.execute (() ->
        {
            U result;
            try
            {
                result = task.run (input);
            }
            catch (Exception exception)
            {
                deferred.errback (exception);
                return;
            }
            deferred.callback (result);
        });
        return deferred;
    }

    @Override
    public <T> Signal<T> newSignal ()
    {
        return new SignalCore<T> (threadPool, getLogger ("com.evdador.reaction"));
    }

    @Override
    public synchronized Logger getLogger (String name)
    {
        Logger logger = loggers.get (name);
        if (logger == null)
        {
            logger = new Logger (name);
            if (logHandler != null)
            {
                logger.addHandler (logHandler);
            }
            loggers.put (name, logger);
        }
        return logger;
    }

    /** Sends the records of every logger to the handler as well, or stops
     *  that when the handler is null. */
    public synchronized void setLogHandler (Handler handler)
    {
        for (Logger logger : loggers.values ())
        {
            if (logHandler != null)
            {
                logger.removeHandler (logHandler);
            }
            if (handler != null)
            {
                logger.addHandler (handler);
            }
        }
        logHandler = handler;
    }
}

package com.evdador.reaction;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.logging.Level;

/** Stand-in for the maker's Reaction library: the signal implementation.
 *  Signalled values are queued and delivered in order by one pool thread at
 *  a time, each to all subscribers in priority order.
 */
final class SignalCore<T>
    implements Signal<T>
{
    private final Executor executor;
    private final Logger logger;
    private final List<Signalable<T>> subscribers = new ArrayList<> ();
    private final List<Integer> priorities = new ArrayList<> ();
    private final Queue<T> queue = new LinkedList<> ();
    private boolean delivering = false;

    SignalCore (Executor executor, Logger logger)
    {
        this.executor = executor;
        this.logger = logger;
    }

    @Override
    public void subscribe (Signalable<T> signalable)
    {
        subscribe (signalable, 0);
    }

    @Override
    public synchronized void subscribe (Signalable<T> signalable, int priority)
    {
        int index = 0;
        while ((index < priorities.size ()) && (priorities.get (index) >= priority))
        {
            index++;
        }
        subscribers.add (index, signalable);
        priorities.add (index, priority);
    }

    @Override
    public synchronized void unsubscribe (Signalable<T> signalable)
    {
        int index = subscribers.indexOf (signalable);
        if (index >= 0)
        {
            subscribers.remove (index);
            priorities.remove (index);
        }
    }

    @Override
    public synchronized void signal (T value)
    {
        queue.add (value);
        if (!delivering)
        {
            delivering = true;
            executor.execute (this::deliver);
        }
    }

    @Override
    public Signal<T> makeRestricted ()
    {
        return new Signal<T> ()
        {
            public void subscribe (Signalable<T> signalable)
            {
                SignalCore.this.subscribe (signalable);
            }

            public void subscribe (Signalable<T> signalable, int priority)
            {
                SignalCore.this.subscribe (signalable, priority);
            }

            public void unsubscribe (Signalable<T> signalable)
            {
                SignalCore.this.unsubscribe (signalable);
            }

            public void signal (T value)
            {
                throw new IllegalStateException ("Restricted signals cannot be signalled.");
            }

            public Signal<T> makeRestricted ()
            {
                return this;
            }
        };
    }

    private void deliver ()
    {
        while (true)
        {
            T value;
            List<Signalable<T>> targets;
            synchronized (this)
            {
                if (queue.isEmpty ())
                {
                    delivering = false;
                    return;
                }
                value = queue.remove ();
                targets = new ArrayList<> (subscribers);
            }
            for (Signalable<T> target : targets)
            {
                try
                {
                    target.onSignal (this, value);
                }
                catch (RuntimeException exception)
                {
                    logger.log (Level.SEVERE, "Signal subscriber failed.", exception);
                }
            }
        }
    }
}

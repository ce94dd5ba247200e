package com.evdador.reaction;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the maker's Reaction library: the deferred implementation.
 *  Deferrables run on the thread that resolves it, or at once when added
 *  to a resolved one.
 */
final class DeferredCore<T>
    implements Deferred<T>
{
    private boolean resolved = false;
    private T value = null;
    private Exception failure = null;
    private final List<Runnable> pending = new ArrayList<> ();

    @Override
    public <U> Deferred<U> addDeferrable (Deferrable<T, U> deferrable)
    {
        DeferredCore<U> chained = new DeferredCore<U> ();
        Runnable step = () ->
        {
            U result;
            try
            {
                result = (failure == null) ? deferrable.onCallback (this, value)
                                           : deferrable.onErrback (this, failure);
            }
            catch (Exception exception)
            {
                chained.errback (exception);
                return;
            }
            chained.callback (result);
        };
        synchronized (this)
        {
            if (!resolved)
            {
                pending.add (step);
                return chained;
            }
        }
        step.run ();
        return chained;
    }

    @Override
    public <U> Deferred<U> addDeferrable (Deferrable<T, U> deferrable, boolean terminal)
    {
        return addDeferrable (deferrable);
    }

    @Override
    public synchronized T defer () throws Exception
    {
        while (!resolved)
        {
            wait ();
        }
        if (failure != null)
        {
            throw failure;
        }
        return value;
    }

    @Override
    public void discard ()
    {
        // Nothing is kept for a reader, so there is nothing to release.
    }

    @Override
    public void callback (T value)
    {
        resolve (value, null);
    }

    @Override
    public void errback (Exception exception)
    {
        resolve (null, exception);
    }

    private void resolve (T value, Exception failure)
    {
        List<Runnable> steps;
        synchronized (this)
        {
            if (resolved)
            {
                throw new IllegalStateException ("Deferred already resolved.");
            }
            resolved = true;
            this.value = value;
            this.failure = failure;
            steps = new ArrayList<> (pending);
            pending.clear ();
            notifyAll ();
        }
        for (Runnable step : steps)
        {
            step.run ();
        }
    }
}

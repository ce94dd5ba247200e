package com.evdador.reaction;

/** Stand-in for the maker's Reaction library: the reactor service that hands
 *  out deferreds, signals, loggers and pool threads.
 */
public interface Reactor
{
    /** Creates a new unresolved deferred. */
    <T> Deferred<T> newDeferred ();

    /** Creates a deferred already resolved with the given value. */
    <T> Deferred<T> callDeferred (T value);

    /** Creates a deferred already failed with the given exception. */
    <T> Deferred<T> failDeferred (Exception exception);

    /** Runs the task on a pool thread; the deferred resolves with its result
     *  or fails with its exception. */
    <T, U> Deferred<U> runThread (Threadable<T, U> task, T input);

    /** Creates a new signal whose values are delivered on a reactor thread. */
    <T> Signal<T> newSignal ();

    /** Gets the named logger. */
    Logger getLogger (String name);
}

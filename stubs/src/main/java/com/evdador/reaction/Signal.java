package com.evdador.reaction;

/** Stand-in for the maker's Reaction library: an event source whose values
 *  are delivered to its subscribers on a reactor thread, in order.
 */
public interface Signal<T>
{
    /** Subscribes with the default priority 0. */
    void subscribe (Signalable<T> signalable);

    /** Subscribes; higher priorities are called first. */
    void subscribe (Signalable<T> signalable, int priority);

    void unsubscribe (Signalable<T> signalable);

    /** Queues the value for delivery to all subscribers. */
    void signal (T value);

    /** Gets a view that can subscribe but not signal. */
    Signal<T> makeRestricted ();
}

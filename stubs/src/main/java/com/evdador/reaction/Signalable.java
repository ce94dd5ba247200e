package com.evdador.reaction;

/** Stand-in for the maker's Reaction library: a subscriber to a signal.
 */
public interface Signalable<T>
{
    void onSignal (Signal<T> signal, T value);
}

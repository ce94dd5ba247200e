package com.evdador.stash;

import com.evdador.reaction.Deferred;

/** Stand-in for the maker's Stash library: one persisted object.
 */
public interface StashObjectEntry<T>
{
    Deferred<T> getCurrentValue ();

    Deferred<Boolean> setCurrentValue (T value);
}

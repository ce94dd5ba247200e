package com.evdador.stash;

import com.evdador.reaction.Deferred;

/** Stand-in for the maker's Stash library: a persistent store of named
 *  objects and time series, each under its stash ID.
 */
public interface StashService
{
    boolean hasStashId (String stashId);

    <T> StashObjectEntry<T> getStashObjectEntry (String stashId, Class<T> valueClass);

    <T> Deferred<StashObjectEntry<T>> registerStashObjectId (String stashId, String name, T value);

    <T> StashTimeSeriesEntry<T> getStashTimeSeriesEntry (String stashId, Class<T> valueClass);

    /** Registers a time series; the two limits are not applied by this
     *  stand-in (our callers pass 0, no limit). */
    <T> Deferred<StashTimeSeriesEntry<T>> registerStashTimeSeriesId (String stashId, String name,
        T initialValue, int sizeLimit, int ageLimit);

    /** Removes the entry; resolves false if there was none. */
    Deferred<Boolean> invalidateStashId (String stashId);
}

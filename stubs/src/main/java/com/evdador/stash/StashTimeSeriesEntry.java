package com.evdador.stash;

import com.evdador.reaction.Deferred;

import java.util.NavigableMap;

/** Stand-in for the maker's Stash library: one persisted time series.
 */
public interface StashTimeSeriesEntry<T>
{
    /** Gets the newest data point, else the initial value. */
    Deferred<T> getCurrentValue ();

    Deferred<Boolean> setDataPointValue (long timestamp, T value);

    /** Gets the data points from start to end, both included. */
    Deferred<NavigableMap<Long, T>> getDataPointSet (long start, long end);
}

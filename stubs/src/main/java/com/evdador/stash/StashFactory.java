package com.evdador.stash;

import com.evdador.reaction.Deferred;

/** Stand-in for the maker's Stash library: opens persistent stores.
 */
public interface StashFactory
{
    /** Opens the store held in the file that a file: URI names. */
    Deferred<StashService> initStashService (String uri);
}

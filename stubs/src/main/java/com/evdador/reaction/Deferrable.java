package com.evdador.reaction;

/** Stand-in for the maker's Reaction library: the handler of a deferred
 *  result.
 */
public interface Deferrable<T, U>
{
    U onCallback (Deferred<T> deferred, T value) throws Exception;

    U onErrback (Deferred<T> deferred, Exception exception) throws Exception;
}

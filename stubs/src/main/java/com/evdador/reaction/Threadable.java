package com.evdador.reaction;

/** Stand-in for the maker's Reaction library: a task run on a pool thread.
 */
public interface Threadable<T, U>
{
    U run (T input) throws Exception;
}

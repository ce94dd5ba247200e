package com.evdador.reaction;

/** Stand-in for the maker's Reaction library: the promise of a value or of
 *  a failure, resolved once.
 */
public interface Deferred<T>
{
    /** Adds a deferrable, run once this deferred resolves (at once if it has
     *  already); the returned deferred resolves with what it returns. */
    <U> Deferred<U> addDeferrable (Deferrable<T, U> deferrable);

    /** As addDeferrable; a terminal deferrable ends the chain. */
    <U> Deferred<U> addDeferrable (Deferrable<T, U> deferrable, boolean terminal);

    /** Blocks until resolved, then returns the value or throws the error. */
    T defer () throws Exception;

    /** Says that nobody will read the result. */
    void discard ();

    /** Resolves this deferred with a value. */
    void callback (T value);

    /** Resolves this deferred with a failure. */
    void errback (Exception exception);
}

package com.evdador.iot.server;

/** Thrown when an authority token lacks the authority for a change.
 */
public class InvalidAuthorityException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * This is a checked exception, so each caller that changes a scope must handle it.
     */
    public InvalidAuthorityException (String message)
    {
        super (message);
    }
}

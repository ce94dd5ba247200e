package com.evdador.cbor;

/** Stand-in for the maker's CBOR library: how a decode went.
 */
public enum DecodeStatus
{
    SUCCESS, MALFORMED;

    public boolean isFailure ()
    {
        return this != SUCCESS;
    }
}

package com.evdador.cbor;

/** Stand-in for the maker's CBOR library: the kinds of data item that JSON
 *  and CBOR decode to.
 */
public enum UserDataType
{
    EMPTY_MAP, NAMED_MAP, ARRAY, INTEGER, FLOAT, TEXT_STRING, BYTE_STRING, BOOLEAN, NULL, UNDEFINED
}

package com.evdador.cbor;

/** Stand-in for the maker's CBOR library: one data item. Maps hold a live
 *  Map&lt;String, DataItem&gt;, arrays a live List&lt;DataItem&gt;.
 */
public interface DataItem
{
    <T> T getData ();

    Object castData ();

    UserDataType getDataType ();

    DecodeStatus getDecodeStatus ();
}

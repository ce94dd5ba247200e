package com.evdador.cbor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;

/** Stand-in for the maker's CBOR library: builds data items and codes them
 *  as CBOR or JSON. Tags are optional CBOR tags (null for none).
 */
public interface CborBaseService
{
    DataItem newNamedMapItem (Long tag, boolean indefiniteLength);

    DataItem newArrayItem (Long tag, boolean indefiniteLength);

    DataItem newIntegerItem (long value, Long tag);

    void encodeCbor (DataItem dataItem, DataOutputStream output) throws IOException;

    /** Decodes one item; malformed input gives an item whose decode status
     *  is a failure. */
    DataItem decodeCbor (DataInputStream input) throws IOException;

    /** Encodes the item as JSON and flushes the writer. */
    void encodeJson (DataItem dataItem, PrintWriter writer, boolean prettyPrint) throws IOException;

    /** Decodes one item; malformed input gives an item whose decode status
     *  is a failure. */
    DataItem decodeJson (Reader reader) throws IOException;
}

package com.evdador.cbor;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the maker's CBOR library: data items in plain Java
 *  collections, coded to and from CBOR and JSON by Jackson.
 */
public final class JacksonCborService
    implements CborBaseService
{
    private final JsonFactory jsonFactory = new JsonFactory ()
        .disable (JsonParser.Feature.AUTO_CLOSE_SOURCE).disable (JsonGenerator.Feature.AUTO_CLOSE_TARGET);
    private final CBORFactory cborFactory = (CBORFactory) new CBORFactory ()
        .disable (JsonParser.Feature.AUTO_CLOSE_SOURCE).disable (JsonGenerator.Feature.AUTO_CLOSE_TARGET);

    @Override
    public DataItem newNamedMapItem (Long tag, boolean indefiniteLength)
    {
        return new Item (UserDataType.NAMED_MAP, new LinkedHashMap<String, DataItem> (), tag, indefiniteLength);
    }

    @Override
    public DataItem newArrayItem (Long tag, boolean indefiniteLength)
    {
        return new Item (UserDataType.ARRAY, new ArrayList<DataItem> (), tag, indefiniteLength);
    }

    @Override
    public DataItem newIntegerItem (long value, Long tag)
    {
        return new Item (UserDataType.INTEGER, value, tag, false);
    }

    @Override
    public void encodeCbor (DataItem dataItem, DataOutputStream output) throws IOException
    {
        try (JsonGenerator generator = cborFactory.createGenerator ((OutputStream) output))
        {
            write (generator, (Item) dataItem);
        }
    }

    @Override
    public DataItem decodeCbor (DataInputStream input) throws IOException
    {
        return decode (cborFactory.createParser ((InputStream) input));
    }

    @Override
    public void encodeJson (DataItem dataItem, PrintWriter writer, boolean prettyPrint) throws IOException
    {
        try (JsonGenerator generator = jsonFactory.createGenerator (writer))
        {
            if (prettyPrint)
            {
                generator.useDefaultPrettyPrinter ();
            }
            write (generator, (Item) dataItem);
        }
        writer.flush ();
    }

    @Override
    public DataItem decodeJson (Reader reader) throws IOException
    {
        return decode (jsonFactory.createParser (reader));
    }

    private static DataItem decode (JsonParser parser) throws IOException
    {
        try (parser)
        {
            JsonToken token = parser.nextToken ();
            if (token != null)
            {
                return read (parser, token);
            }
        }
        catch (JsonProcessingException exception)
        {
            // Malformed input: answered below with a failed item.
        }
        Item failed = new Item (UserDataType.UNDEFINED, null, null, false);
        failed.decodeStatus = DecodeStatus.MALFORMED;
        return failed;
    }

    private static Item read (JsonParser parser, JsonToken token) throws IOException
    {
        switch (token)
        {
            case START_OBJECT:
                Map<String, DataItem> map = new LinkedHashMap<> ();
                while (parser.nextToken () == JsonToken.FIELD_NAME)
                {
                    String name = parser.currentName ();
                    map.put (name, read (parser, parser.nextToken ()));
                }
                return new Item (UserDataType.NAMED_MAP, map, null, false);
            case START_ARRAY:
                List<DataItem> list = new ArrayList<> ();
                for (JsonToken next = parser.nextToken (); next != JsonToken.END_ARRAY; next = parser.nextToken ())
                {
                    list.add (read (parser, next));
                }
                return new Item (UserDataType.ARRAY, list, null, false);
            case VALUE_NUMBER_INT:
                return new Item (UserDataType.INTEGER, parser.getLongValue (), null, false);
            case VALUE_NUMBER_FLOAT:
                return new Item (UserDataType.FLOAT, parser.getDoubleValue (), null, false);
            case VALUE_STRING:
                return new Item (UserDataType.TEXT_STRING, parser.getText (), null, false);
            case VALUE_TRUE:
            case VALUE_FALSE:
                return new Item (UserDataType.BOOLEAN, parser.getBooleanValue (), null, false);
            case VALUE_EMBEDDED_OBJECT:
                Object embedded = parser.getEmbeddedObject ();
                if (embedded instanceof byte[])
                {
                    return new Item (UserDataType.BYTE_STRING, embedded, null, false);
                }
                return new Item (UserDataType.UNDEFINED, null, null, false);
            case VALUE_NULL:
                return new Item (UserDataType.NULL, null, null, false);
            default:
                throw new JsonProcessingException ("Unexpected token : " + token) {};
        }
    }

    @SuppressWarnings ("unchecked")
    private static void write (JsonGenerator generator, Item item) throws IOException
    {
        if ((item.tag != null) && (generator instanceof CBORGenerator))
        {
            ((CBORGenerator) generator).writeTag (item.tag.intValue ());
        }
        switch (item.dataType)
        {
            case NAMED_MAP:
                Map<String, DataItem> map = (Map<String, DataItem>) item.data;
                if (item.indefiniteLength)
                {
                    generator.writeStartObject ();
                }
                else
                {
                    generator.writeStartObject (map, map.size ());
                }
                for (Map.Entry<String, DataItem> entry : map.entrySet ())
                {
                    generator.writeFieldName (entry.getKey ());
                    write (generator, (Item) entry.getValue ());
                }
                generator.writeEndObject ();
                break;
            case ARRAY:
                List<DataItem> list = (List<DataItem>) item.data;
                if (item.indefiniteLength)
                {
                    generator.writeStartArray ();
                }
                else
                {
                    generator.writeStartArray (list, list.size ());
                }
                for (DataItem element : list)
                {
                    write (generator, (Item) element);
                }
                generator.writeEndArray ();
                break;
            case INTEGER:
                generator.writeNumber ((Long) item.data);
                break;
            case FLOAT:
                generator.writeNumber ((Double) item.data);
                break;
            case TEXT_STRING:
                generator.writeString ((String) item.data);
                break;
            case BYTE_STRING:
                generator.writeBinary ((byte[]) item.data);
                break;
            case BOOLEAN:
                generator.writeBoolean ((Boolean) item.data);
                break;
            default:
                generator.writeNull ();
                break;
        }
    }

    /** One data item: its kind, its value and its coding details. */
    private static final class Item
        implements DataItem
    {
        private final UserDataType dataType;
        private final Object data;
        private final Long tag;
        private final boolean indefiniteLength;
        private DecodeStatus decodeStatus = DecodeStatus.SUCCESS;

        private Item (UserDataType dataType, Object data, Long tag, boolean indefiniteLength)
        {
            this.dataType = dataType;
            this.data = data;
            this.tag = tag;
            this.indefiniteLength = indefiniteLength;
        }

        @SuppressWarnings ("unchecked")
        @Override
        public <T> T getData ()
        {
            return (T) data;
        }

        @Override
        public Object castData ()
        {
            return data;
        }

        @Override
        public UserDataType getDataType ()
        {
            if ((dataType == UserDataType.NAMED_MAP) && ((Map<?, ?>) data).isEmpty ())
            {
                return UserDataType.EMPTY_MAP;
            }
            return dataType;
        }

        @Override
        public DecodeStatus getDecodeStatus ()
        {
            return decodeStatus;
        }
    }
}

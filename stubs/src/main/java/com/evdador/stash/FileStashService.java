package com.evdador.stash;

import com.evdador.reaction.Deferred;
import com.evdador.reaction.Reactor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/** Stand-in for the maker's Stash library: a store held in one file, which
 *  is written anew on every change. Values are kept serialised and read back
 *  with the class loader of the class the caller names.
 */
final class FileStashService
    implements StashService
{
    /** What the file holds for one stash ID. */
    private static final class StashRecord
        implements Serializable
    {
        private static final long serialVersionUID = 1L;
        private String name;
        private byte[] value;
        private TreeMap<Long, byte[]> dataPoints;
    }

    private final Reactor reactor;
    private final File file;
    private final HashMap<String, StashRecord> records;

    @SuppressWarnings ("unchecked")
    FileStashService (Reactor reactor, File file) throws IOException, ClassNotFoundException
    {
        this.reactor = reactor;
        this.file = file;
        if (file.exists ())
        {
            try (ObjectInputStream input = new ObjectInputStream (new FileInputStream (file)))
            {
                records = (HashMap<String, StashRecord>) input.readObject ();
            }
        }
        else
        {
            records = new HashMap<> ();
        }
    }

    @Override
    public synchronized boolean hasStashId (String stashId)
    {
        return records.containsKey (stashId);
    }

    @Override
    public <T> StashObjectEntry<T> getStashObjectEntry (String stashId, Class<T> valueClass)
    {
        return new Entry<T> (stashId, getRecord (stashId, false), valueClass);
    }

    @Override
    public <T> StashTimeSeriesEntry<T> getStashTimeSeriesEntry (String stashId, Class<T> valueClass)
    {
        return new Entry<T> (stashId, getRecord (stashId, true), valueClass);
    }

    @Override
    public <T> Deferred<StashObjectEntry<T>> registerStashObjectId (String stashId, String name, T value)
    {
        return register (stashId, name, value, false);
    }

    @Override
    public <T> Deferred<StashTimeSeriesEntry<T>> registerStashTimeSeriesId (String stashId, String name,
        T initialValue, int sizeLimit, int ageLimit)
    {
        return register (stashId, name, initialValue, true);
    }

    @Override
    public synchronized Deferred<Boolean> invalidateStashId (String stashId)
    {
        if (records.remove (stashId) == null)
        {
            return reactor.callDeferred (false);
        }
        return commit ();
    }

    @SuppressWarnings ("unchecked")
    private synchronized <T, E> Deferred<E> register (String stashId, String name, T value, boolean series)
    {
        if (records.containsKey (stashId))
        {
            return reactor.failDeferred (new IllegalStateException ("Stash ID already registered : " + stashId));
        }
        StashRecord record = new StashRecord ();
        try
        {
            record.name = name;
            record.value = serialise (value);
            record.dataPoints = series ? new TreeMap<> () : null;
            records.put (stashId, record);
            commit ().defer ();
            return reactor.callDeferred ((E) new Entry<T> (stashId, record, (Class<T>) value.getClass ()));
        }
        catch (Exception exception)
        {
            records.remove (stashId);
            return reactor.failDeferred (exception);
        }
    }

    private synchronized StashRecord getRecord (String stashId, boolean series)
    {
        StashRecord record = records.get (stashId);
        if ((record == null) || ((record.dataPoints != null) != series))
        {
            throw new IllegalArgumentException ("No such stash " + (series ? "time series" : "object")
                + " entry : " + stashId);
        }
        return record;
    }

    /** Writes all records to the file, through a temporary file. */
    private Deferred<Boolean> commit ()
    {
        try
        {
            File temporary = new File (file.getPath () + ".tmp");
            try (ObjectOutputStream output = new ObjectOutputStream (new FileOutputStream (temporary)))
            {
                output.writeObject (records);
            }
            Files.move (temporary.toPath (), file.toPath (), StandardCopyOption.REPLACE_EXISTING);
            return reactor.callDeferred (true);
        }
        catch (IOException exception)
        {
            return reactor.failDeferred (exception);
        }
    }

    private static byte[] serialise (Object value) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
        try (ObjectOutputStream output = new ObjectOutputStream (bytes))
        {
            output.writeObject (value);
        }
        return bytes.toByteArray ();
    }

    private static <T> T deserialise (byte[] data, Class<T> valueClass) throws IOException, ClassNotFoundException
    {
        ClassLoader loader = valueClass.getClassLoader ();
        try (ObjectInputStream input = new LoaderObjectInputStream (new ByteArrayInputStream (data), loader))
        {
            return valueClass.cast (input.readObject ());
        }
    }

    /** Resolves classes with a given class loader. */
    private static final class LoaderObjectInputStream
        extends ObjectInputStream
    {
        private final ClassLoader loader;

        LoaderObjectInputStream (InputStream input, ClassLoader loader) throws IOException
        {
            super (input);
            this.loader = loader;
        }

        @Override
        protected Class<?> resolveClass (ObjectStreamClass descriptor) throws IOException, ClassNotFoundException
        {
            if (loader != null)
            {
                try
                {
                    return Class.forName (descriptor.getName (), false, loader);
                }
                catch (ClassNotFoundException exception)
                {
                    // Fall back on the default resolution below.
                }
            }
            return super.resolveClass (descriptor);
        }
    }

    /** One object or time series entry of this store. */
    private final class Entry<T>
        implements StashObjectEntry<T>, StashTimeSeriesEntry<T>
    {
        private final String stashId;
        private final StashRecord record;
        private final Class<T> valueClass;

        Entry (String stashId, StashRecord record, Class<T> valueClass)
        {
            this.stashId = stashId;
            this.record = record;
            this.valueClass = valueClass;
        }

        @Override
        public Deferred<T> getCurrentValue ()
        {
            synchronized (FileStashService.this)
            {
                try
                {
                    byte[] data = ((record.dataPoints == null) || record.dataPoints.isEmpty ())
                        ? record.value : record.dataPoints.lastEntry ().getValue ();
                    return reactor.callDeferred (deserialise (data, valueClass));
                }
                catch (Exception exception)
                {
                    return reactor.failDeferred (exception);
                }
            }
        }

        @Override
        public Deferred<Boolean> setCurrentValue (T value)
        {
            synchronized (FileStashService.this)
            {
                try
                {
                    checkRegistered ();
                    record.value = serialise (value);
                    return commit ();
                }
                catch (Exception exception)
                {
                    return reactor.failDeferred (exception);
                }
            }
        }

        @Override
        public Deferred<Boolean> setDataPointValue (long timestamp, T value)
        {
            synchronized (FileStashService.this)
            {
                try
                {
                    checkRegistered ();
                    record.dataPoints.put (timestamp, serialise (value));
                    return commit ();
                }
                catch (Exception exception)
                {
                    return reactor.failDeferred (exception);
                }
            }
        }

        @Override
        public Deferred<NavigableMap<Long, T>> getDataPointSet (long start, long end)
        {
            synchronized (FileStashService.this)
            {
                try
                {
                    NavigableMap<Long, T> dataPoints = new TreeMap<> ();
                    for (Map.Entry<Long, byte[]> dataPoint : record.dataPoints.subMap (start, true, end, true)
                        .entrySet ())
                    {
                        dataPoints.put (dataPoint.getKey (), deserialise (dataPoint.getValue (), valueClass));
                    }
                    return reactor.callDeferred (dataPoints);
                }
                catch (Exception exception)
                {
                    return reactor.failDeferred (exception);
                }
            }
        }

        private void checkRegistered ()
        {
            if (records.get (stashId) != record)
            {
                throw new IllegalStateException ("Stash ID no longer registered : " + stashId);
            }
        }
    }
}

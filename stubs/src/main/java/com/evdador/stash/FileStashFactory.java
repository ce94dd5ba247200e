package com.evdador.stash;

import com.evdador.reaction.Deferred;
import com.evdador.reaction.Reactor;

import java.io.File;
import java.net.URI;

/** Stand-in for the maker's Stash library: opens a store over one file.
 *  Each call reads the file anew.
 */
public final class FileStashFactory
    implements StashFactory
{
    private final Reactor reactor;

    public FileStashFactory (Reactor reactor)
    {
        this.reactor = reactor;
    }

    @Override
    public Deferred<StashService> initStashService (String uri)
    {
        try
        {
            URI fileUri = URI.create (uri);
            if (!"file".equals (fileUri.getScheme ()))
            {
                throw new IllegalArgumentException ("Only file: stash URIs are supported : " + uri);
            }
            return reactor.callDeferred (new FileStashService (reactor, new File (fileUri.getPath ())));
        }
        catch (Exception exception)
        {
            return reactor.failDeferred (exception);
        }
    }
}

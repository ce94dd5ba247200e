package com.evdador.iot.server;

import com.evdador.reaction.Deferred;
import com.evdador.stash.StashService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;

/** The service that creates IoT servers.
 */
public interface IotServerFactory
{
    /** Creates an IoT server whose access scopes persist in the stash. */
    Deferred<IotServer> createIotServer (StashService stashService);

    /** Gets the named host's address; with no name, the wildcard address
     *  when nothing is excluded, else the first local interface address
     *  that is not excluded. */
    InetSocketAddress createInetSocketAddress (String hostName, int port,
        Collection<InetAddress> excludedAddresses) throws IOException;
}

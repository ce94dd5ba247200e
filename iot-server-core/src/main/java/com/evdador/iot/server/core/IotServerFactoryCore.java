/*
 * Creates IoT servers that share one reactor, and picks the socket address a protocol layer binds
 * to. A server is returned through the deferred of its initialise, so callers get it only after
 * its access scopes are read back.
 */
package com.evdador.iot.server.core;

import com.evdador.iot.server.IotServer;
import com.evdador.iot.server.IotServerFactory;
import com.evdador.reaction.Deferred;
import com.evdador.reaction.Reactor;
import com.evdador.stash.StashService;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;

public class IotServerFactoryCore
    implements IotServerFactory
{
    // Reactor instance used by the created servers.
    private final Reactor reactor;

    // Creates the factory over the reactor service.
    public IotServerFactoryCore (Reactor reactor)
    {
        this.reactor = reactor;
    }

    // Creates an IoT server, resolved once its access scopes are read back.
    public Deferred<IotServer> createIotServer (StashService stashService)
    {
        return new IotServerCore (reactor, stashService).initialise ( );
    }

    // Selects the socket address for a protocol layer.
    public InetSocketAddress createInetSocketAddress (String hostName, int port,
        Collection<InetAddress> excludedAddresses)
        throws UnknownHostException, SocketException
    {
        // A given host name is resolved directly, and the exclusion list is ignored.
        if (hostName != null)
        {
            return new InetSocketAddress (InetAddress.getByName (hostName), port);
        }
        if ((excludedAddresses == null) || excludedAddresses.isEmpty ( ))
        {
            // With nothing excluded, the wildcard address is used, so the layer listens on every
            // local interface.
            return new InetSocketAddress (port);
        }
        // Otherwise the first interface address that is not excluded wins, in the order the
        // platform lists them; if all are excluded, a SocketException is thrown.
        for (NetworkInterface networkInterface : Collections.list (NetworkInterface.getNetworkInterfaces ( )))
        {
            for (InetAddress address : Collections.list (networkInterface.getInetAddresses ( )))
            {
                if (! excludedAddresses.contains (address))
                {
                    return new InetSocketAddress (address, port);
                }
            }
        }
        throw new SocketException ("No interface address outside the excluded addresses.");
    }
}

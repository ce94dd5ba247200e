package com.evdador.iot.server;

import com.evdador.reaction.Deferred;

import java.util.List;

/** An IoT server: resource handlers and access scopes, served over the
 *  protocol layers attached to it.
 */
public interface IotServer
{
    /** Initialises the layer and serves the requests it signals. */
    Deferred<ProtocolLayer> attachProtocolLayer (ProtocolLayer protocolLayer);

    boolean addResourceHandler (String[] resourcePath, ResourceHandler resourceHandler);

    boolean removeResourceHandler (String[] resourcePath);

    /** Gets the handler that serves the path, or null. */
    ResourceHandler getResourceHandler (String[] resourcePath);

    /**
     * Asking again for an existing scope with its own authority token gives back the existing
     * manager. Asking with any other token throws.
     */
    Deferred<AccessManager> createAccessManager (String accessScopeName, byte[] authorityToken)
        throws InvalidAuthorityException;

    Deferred<Boolean> removeAccessManager (String accessScopeName, byte[] authorityToken)
        throws InvalidAuthorityException;

    AccessManager getAccessManager (String accessScopeName);

    List<String> getAccessScopes ();

    List<String> getAccessScopes (ResourceHandler resourceHandler);
}

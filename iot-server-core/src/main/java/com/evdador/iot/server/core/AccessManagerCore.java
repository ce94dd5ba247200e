/*
 * Keeps the flags of one access scope: default flags for unknown tokens and flags for each known
 * token. Lookups run under the object's lock and return copies. Every change through
 * setAccessPermissions first needs a token holding the AUTHORITY flag, then writes a full
 * PersistedAccessManager snapshot to the stash entry once one is set; before that the change stays
 * in memory only. Handler membership lives in the shared AccessManagerMap, which this class calls
 * after the same authority check.
 */
package com.evdador.iot.server.core;

import com.evdador.iot.server.AccessManager;
import com.evdador.iot.server.InvalidAuthorityException;
import com.evdador.iot.server.ResourceHandler;
import com.evdador.reaction.Deferred;
import com.evdador.reaction.Reactor;
import com.evdador.stash.StashObjectEntry;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AccessManagerCore
    implements AccessManager
{
    // References to the reactor and the access manager map of the server.
    private final Reactor reactor;
    private final AccessManagerMap accessManagerMap;

    // Access scope name, default flags and per token flags.
    private final String accessScopeName;
    private EnumSet<AccessFlags> defaultPermissions;
    /**
     * Tokens are keyed through AccessTokenKey rather than raw arrays, since byte arrays compare by
     * identity and two equal tokens would never meet as keys.
     */
    private final Map<AccessTokenKey, EnumSet<AccessFlags>> tokenMap =
        new HashMap<AccessTokenKey, EnumSet<AccessFlags>> ( );

    // Stash entry the access manager is persisted in, once registered.
    private StashObjectEntry<PersistedAccessManager> stashObjectEntry = null;

    // Creates a new access scope whose authority token holds every flag.
    AccessManagerCore (Reactor reactor, String accessScopeName, byte[] authorityToken,
        AccessManagerMap accessManagerMap)
    {
        this.reactor = reactor;
        this.accessScopeName = accessScopeName;
        this.accessManagerMap = accessManagerMap;
        defaultPermissions = EnumSet.noneOf (AccessFlags.class);
        // The creating token gets every flag, AUTHORITY included, so it can later change flags and
        // membership; every other token starts with the empty defaults.
        tokenMap.put (AccessTokenKey.create (authorityToken), EnumSet.allOf (AccessFlags.class));
    }

    // Re-creates a persisted access scope.
    AccessManagerCore (Reactor reactor, PersistedAccessManager persistedAccessManager,
        AccessManagerMap accessManagerMap, StashObjectEntry<PersistedAccessManager> stashObjectEntry)
    {
        this.reactor = reactor;
        this.accessScopeName = persistedAccessManager.accessScopeName;
        this.accessManagerMap = accessManagerMap;
        this.stashObjectEntry = stashObjectEntry;
        defaultPermissions = EnumSet.copyOf (persistedAccessManager.defaultPermissions);
        // The persisted lists are read in parallel: the flags at position i belong to the token at
        // position i.
        for (int i = 0; i < persistedAccessManager.accessTokens.size ( ); i++)
        {
            tokenMap.put (AccessTokenKey.create (persistedAccessManager.accessTokens.get (i)),
                EnumSet.copyOf (persistedAccessManager.tokenPermissions.get (i)));
        }
    }

    synchronized boolean isAuthorityToken (byte[] authorityToken)
    {
        return getAccessPermissions (authorityToken).contains (AccessFlags.AUTHORITY);
    }

    synchronized PersistedAccessManager getPersistedAccessManager ( )
    {
        return new PersistedAccessManager (accessScopeName, defaultPermissions, tokenMap);
    }

    synchronized void setStashObjectEntry (StashObjectEntry<PersistedAccessManager> stashObjectEntry)
    {
        this.stashObjectEntry = stashObjectEntry;
    }

    public String getAccessScopeName ( )
    {
        return accessScopeName;
    }

    public synchronized EnumSet<AccessFlags> getAccessPermissions (byte[] accessToken)
    {
        EnumSet<AccessFlags> tokenPermissions = tokenMap.get (AccessTokenKey.create (accessToken));
        // An unknown token gets the defaults, not a union: with defaults {READ} and TOKEN mapped
        // to {WRITE}, TOKEN gets {WRITE} only and any other token gets {READ}. The copy keeps
        // callers from changing the stored sets.
        return EnumSet.copyOf ((tokenPermissions == null) ? defaultPermissions : tokenPermissions);
    }

    public synchronized List<byte[]> getAccessTokens ( )
    {
        List<byte[]> accessTokens = new ArrayList<byte[]> (tokenMap.size ( ));
        for (AccessTokenKey tokenKey : tokenMap.keySet ( ))
        {
            accessTokens.add (tokenKey.getTokenArray ( ));
        }
        return accessTokens;
    }

    public synchronized boolean hasAccessToken (byte[] accessToken)
    {
        return tokenMap.containsKey (AccessTokenKey.create (accessToken));
    }

    public synchronized Deferred<Boolean> setAccessPermissions (byte[] authorityToken,
        byte[] accessToken, EnumSet<AccessFlags> accessPermissions)
        throws InvalidAuthorityException
    {
        checkAuthority (authorityToken);
        // A null token addresses the default flags; the given set is copied so the caller's later
        // changes to it do not leak in.
        if (accessToken == null)
        {
            defaultPermissions = EnumSet.copyOf (accessPermissions);
        }
        else
        {
            tokenMap.put (AccessTokenKey.create (accessToken), EnumSet.copyOf (accessPermissions));
        }
        // Until the stash entry is set, the change lives only in memory and the call resolves true
        // at once; afterwards the whole scope is rewritten from a fresh snapshot.
        if (stashObjectEntry == null)
        {
            return reactor.callDeferred (true);
        }
        return stashObjectEntry.setCurrentValue (getPersistedAccessManager ( ));
    }

    // Membership changes lock the access manager map only, so they are not
    // made while holding this access manager's lock.
    public boolean addToAccessScope (byte[] authorityToken, ResourceHandler resourceHandler)
        throws InvalidAuthorityException
    {
        // The authority check comes first, so a rejected call leaves membership as it was.
        checkAuthority (authorityToken);
        return accessManagerMap.addToAccessScope (resourceHandler, this);
    }

    public boolean removeFromAccessScope (byte[] authorityToken, ResourceHandler resourceHandler)
        throws InvalidAuthorityException
    {
        checkAuthority (authorityToken);
        return accessManagerMap.removeFromAccessScope (resourceHandler, this);
    }

    // Throws unless the authority token holds the authority flag.
    private void checkAuthority (byte[] authorityToken)
        throws InvalidAuthorityException
    {
        // An unknown token is judged by the default flags, so it passes only if the defaults hold
        // AUTHORITY.
        if (! isAuthorityToken (authorityToken))
        {
            throw new InvalidAuthorityException ("Specified authority token does not have authority permissions"
                + " in access scope '" + accessScopeName + "'.");
        }
    }
}

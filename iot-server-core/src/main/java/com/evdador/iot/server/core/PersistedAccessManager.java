package com.evdador.iot.server.core;

import com.evdador.iot.server.AccessManager.AccessFlags;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;

/**
 * Serializable snapshot of one access scope, kept so the scope can be read back later.
 */
class PersistedAccessManager
    implements Serializable
{

    /** Serial version UID value. */
    private static final long serialVersionUID = 1L;

    // Access scope name and default access flags.
    final String accessScopeName;
    /**
     * Flags are copied, so later changes to the live manager do not alter the snapshot.
     */
    final EnumSet<AccessFlags> defaultPermissions;

    // Access tokens and their flags, at matching list positions.
    final ArrayList<byte[]> accessTokens;
    /**
     * Entry i of tokenPermissions holds the flags of token i in accessTokens. Both lists are
     * filled in the same loop to keep that pairing.
     */
    final ArrayList<EnumSet<AccessFlags>> tokenPermissions;

    // Used to create a persistable representation of an access manager.
    PersistedAccessManager (String accessScopeName, EnumSet<AccessFlags> defaultPermissions,
        Map<AccessTokenKey, EnumSet<AccessFlags>> tokenMap)
    {
        this.accessScopeName = accessScopeName;
        this.defaultPermissions = EnumSet.copyOf (defaultPermissions);
        accessTokens = new ArrayList<byte[]> (tokenMap.size ( ));
        tokenPermissions = new ArrayList<EnumSet<AccessFlags>> (tokenMap.size ( ));
        for (Map.Entry<AccessTokenKey, EnumSet<AccessFlags>> mapEntry : tokenMap.entrySet ( ))
        {
            accessTokens.add (mapEntry.getKey ( ).getTokenArray ( ));
            tokenPermissions.add (EnumSet.copyOf (mapEntry.getValue ( )));
        }
    }

    // Retrieves the access scope name.
    String getAccessScopeName ( )
    {
        return accessScopeName;
    }
}

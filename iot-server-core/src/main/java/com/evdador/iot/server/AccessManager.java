package com.evdador.iot.server;

import com.evdador.reaction.Deferred;

import java.util.EnumSet;
import java.util.List;

/** The access scope of a set of resource handlers: its tokens and their
 *  permissions, and the default permissions of other requests.
 */
public interface AccessManager
{
    /** The access permission flags. */
    enum AccessFlags
    {
        /**
         * AUTHORITY lets a token change permissions and scope membership. AccessManagerMap removes
         * it when it merges flags for access to a resource.
         */
        READ, WRITE, MODIFY, CREATE, DELETE, AUTHORITY
    }

    String getAccessScopeName ();

    /** Gets a copy of the token's flags, or of the default flags for an
     *  unknown or null token. */
    EnumSet<AccessFlags> getAccessPermissions (byte[] accessToken);

    List<byte[]> getAccessTokens ();

    boolean hasAccessToken (byte[] accessToken);

    /** Sets the token's flags, or the default flags for a null token. */
    Deferred<Boolean> setAccessPermissions (byte[] authorityToken, byte[] accessToken,
        EnumSet<AccessFlags> accessPermissions) throws InvalidAuthorityException;

    /**
     * Fails with InvalidAuthorityException unless the authority token holds AUTHORITY.
     */
    boolean addToAccessScope (byte[] authorityToken, ResourceHandler resourceHandler)
        throws InvalidAuthorityException;

    boolean removeFromAccessScope (byte[] authorityToken, ResourceHandler resourceHandler)
        throws InvalidAuthorityException;
}

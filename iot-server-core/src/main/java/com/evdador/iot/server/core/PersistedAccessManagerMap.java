package com.evdador.iot.server.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serialisable snapshot of the access manager state. resourceHandlerPaths and resourceAccessScopes
 * are parallel lists: index i in each comes from the same resource handler map entry.
 */
class PersistedAccessManagerMap
    implements Serializable
{

    /** Serial version UID value. */
    private static final long serialVersionUID = -3375336810470805391L;

    // Stores the set of all registered access scope names.
    ArrayList<String> accessScopeNames;

    // List of resource matching paths.
    ArrayList<String[]> resourceHandlerPaths;

    // Per resource handler set of matching access scope names.
    ArrayList<String[]> resourceAccessScopes;

    // Used to create a persistable representation of the access manager map.
    PersistedAccessManagerMap (Map<String, AccessManagerCore> accessManagerMap,
        Map<ResourceHandlerKey, Set<AccessManagerCore>> resourceHandlerMap)
    {
        // Store the access scope name list.
        accessScopeNames = new ArrayList<String> (accessManagerMap.size ( ));
        accessScopeNames.addAll (accessManagerMap.keySet ( ));

        // Create the resource path and access scope lists for serialisation.
        int mapSize = resourceHandlerMap.size ( );
        resourceHandlerPaths = new ArrayList<String[]> (mapSize);
        resourceAccessScopes = new ArrayList<String[]> (mapSize);

        // Add each managed resource handler to the map.
        for (Map.Entry<ResourceHandlerKey, Set<AccessManagerCore>> mapEntry : resourceHandlerMap.entrySet ( ))
        {
            // Add the resource handler matching path to the array list.
            resourceHandlerPaths.add (mapEntry.getKey ( ).getResourceMatchingPath ( ));

            // Convert the set of access managers to a string array.
            String[] accessScopes = new String[mapEntry.getValue ( ).size ( )];
            // The array is sized from the same set it is filled from, so scopeCount ends equal to
            // its length. Scope names appear in the set's iteration order.
            int scopeCount = 0;
            for (AccessManagerCore accessManager : mapEntry.getValue ( ))
            {
                accessScopes[scopeCount++] = accessManager.getAccessScopeName ( );
            }
            resourceAccessScopes.add (accessScopes);
        }
    }

    // Retrieves access scope name list.
    List<String> getAccessScopeNames ( )
    {
        // Returns the field itself rather than a copy, so a caller's changes alter the persisted
        // state.
        return accessScopeNames;
    }

    // Retrieves resource handler link mappings path list.
    List<String[]> getResourceHandlerPaths ( )
    {
        // Each element holds the path of the handler whose scope names sit at the same index in
        // getResourceAccessScopes.
        return resourceHandlerPaths;
    }

    // Retrieves resource handler link mappings scope list.
    List<String[]> getResourceAccessScopes ( )
    {
        return resourceAccessScopes;
    }

}

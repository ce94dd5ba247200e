package com.evdador.iot.server.core;

import com.evdador.iot.server.ResourceHandler;

/**
 * Map key comparing resource matching paths element by element rather than by array identity.
 */
final class ResourceHandlerKey
{
    // Resource matching paths.
    private final String[] resourceMatchingPath;

    // Cached hash code. This is instantiated on demand.

    private Integer lazyHashCode = null;

    // Factory method used to create a resource handler key for the
    // specified resource handler.
    static ResourceHandlerKey create (ResourceHandler resourceHandler)
    {
        // A null handler gives a null key rather than an exception.
        ResourceHandlerKey resourceHandlerKey = null;
        if (resourceHandler != null)
        {
            resourceHandlerKey = new ResourceHandlerKey (resourceHandler.getResourceMatchingPath ( ));
        }
        return (resourceHandlerKey);
    }

    // Factory method used to create a resource handler key for the
    // specified resource path array.
    static ResourceHandlerKey create (String[] resourceMatchingPath)
    {
        ResourceHandlerKey resourceHandlerKey = null;
        if (resourceMatchingPath != null)
        {
            resourceHandlerKey = new ResourceHandlerKey (resourceMatchingPath);
        }
        return (resourceHandlerKey);
    }

    // Only instances of this class can invoke the constructor.
    private ResourceHandlerKey (String[] resourceMatchingPath)
    {
        // The path is cloned, so later changes to the caller's array cannot alter the equality or
        // the cached hash of a key already in a map.
        this.resourceMatchingPath = resourceMatchingPath.clone ( );
    }

    // Used to perform a comparison of two resource handler keys for
    // equality.
    public boolean equals (Object object)
    {
        boolean result = false;
        if (object instanceof ResourceHandlerKey)
        {
            ResourceHandlerKey otherKey = (ResourceHandlerKey) object;
            // Paths of different lengths are never equal, and two empty paths are equal.
            if (otherKey.resourceMatchingPath.length == resourceMatchingPath.length)
            {
                result = true;
                for (int i = 0; i < resourceMatchingPath.length; i++)
                {
                    if (! (otherKey.resourceMatchingPath[i].equals (resourceMatchingPath[i])))
                    {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }

    // Used to compute the 32-bit hashcode for this resource handler. The
    // hashcode is computed lazily when later required. 
    public int hashCode ( )
    {
        // Caching is valid because the path never changes after construction. If two threads both
        // compute it, they store the same value.
        if (lazyHashCode == null)
        {
            int hashValue = 0;
            for (String pathElement : resourceMatchingPath)
            {
                // XOR ignores element order, so {"a","b"} and {"b","a"} share a hash without being
                // equal. Repeated elements cancel, so {"x","x"} hashes to 0.
                hashValue ^= pathElement.hashCode ( );
            }
            lazyHashCode = hashValue;
        }
        return lazyHashCode;
    }

    // Used to retrieve a copy of the resource matching path string array.
    String[] getResourceMatchingPath ( )
    {
        // A copy is returned so callers cannot change the key's path.
        return resourceMatchingPath.clone ( );
    }
}

package com.evdador.iot.server;

import com.evdador.reaction.Deferred;

import java.util.ArrayList;
import java.util.List;

/** Handles the REST requests for the resources at and, unless it is a leaf
 *  node, below its matching path.
 */
public interface ResourceHandler
{
    /** Sets the path the handler is registered at, or null on removal. */
    void setResourceMatchingPath (String[] resourceMatchingPath);

    /** Gets the path the handler is registered at, or null. */
    String[] getResourceMatchingPath ();

    /** Tells whether the handler serves the given URI path. */
    boolean hasResourcePath (String[] uriPath);

    /** Gets the current entity tag of the resource at the URI path, or null. */
    byte[] getEntityTag (String[] uriPath);

    /** Tells whether the handler serves its matching path only. */
    boolean isLeafNode ();

    /** The REST methods; each gives null when the method is not offered. */
    Deferred<ResponseMessage> restGet (RequestMessage requestMessage, ContentDescriptor contentDescriptor);

    Deferred<ResponseMessage> restPut (RequestMessage requestMessage);

    Deferred<ResponseMessage> restPost (RequestMessage requestMessage);

    Deferred<ResponseMessage> restDelete (RequestMessage requestMessage);

    /** Tells whether the content type is served at the URI path. */
    boolean isValidContentType (String[] uriPath, ContentDescriptor contentDescriptor);

    /** Gets the maximum age of the representations in seconds, or null. */
    Long getMaxAge ();

    /** Gets the discovery links of the handler: by default the one link of
     *  its matching path. */
    default List<String> getResourceLinks ()
    {
        // A handler at {"sensors", "temp"} gives the single link "</sensors/temp>"; the root path
        // {} gives "</>".
        String[] resourceMatchingPath = getResourceMatchingPath ();
        if (resourceMatchingPath == null)
        {
            // An unregistered handler has no links.
            return null;
        }
        List<String> resourceLinks = new ArrayList<String> (1);
        resourceLinks.add ("</" + String.join ("/", resourceMatchingPath) + ">");
        return resourceLinks;
    }

    /** Gets the discovery links whose attribute matches the name and value:
     *  by default none, a handler having no link attributes. */
    default List<String> getMatchingLinks (String attributeName, String attributeValue)
    {
        return null;
    }
}

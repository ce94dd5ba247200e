package com.evdador.iot.server.core;

import com.evdador.iot.server.ResourceHandler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Tree of sub-maps keyed by URI path segment. SubMap has no locking of its own, so it is only
 * reached through the synchronized methods below.
 */
final class ResourceHandlerMap
{
    // Sub-map node structure used to create a hierarchy of maps that can be
    // navigated using URI path elements.
    private final class SubMap
    {
        // Resource handler sub-map entries. These are the child nodes in the
        // sub-map hierarchy, keyed by their URI path element.
        private final Map<String, SubMap> subMapEntries = new HashMap<String, SubMap> ( );

        // Wildcard node handling. This stores the wildcard matching string
        // along with a single additional wildcard node. Requests are rejected
        // if another wildcard pattern is registered while wildcard sub-map
        // entries are already in use.
        private String wildcardString = null;
        /**
         * The pattern is compiled from the segment without its leading '?', while wildcardString
         * keeps the '?'. For example, segment "?[0-9]+" stores "?[0-9]+" and compiles "[0-9]+".
         */
        private Pattern wildcardPattern = null;
        private SubMap wildcardNode = null;

        // Resource handler entry present flag. If the reference to the
        // resource handler is not null, then there is a resource handler
        // registered with the current sub-map node.
        private ResourceHandler resourceHandler = null;

        // Resource handler registration support. This will attempt to traverse
        // the sub-map hierarchy using the supplied resource path information.
        // Null segments in the path information result in the creation of an
        // exception. Empty path segments are ignored and do not contribute to
        // the nesting level of the hierarchy.
        private boolean addResourceHandler (String[] resourcePath,
            int pathElement, ResourceHandler resourceHandler)
        {
            // Returns false if a handler is already registered at the target node, if the wildcard
            // does not compile, or if a different wildcard is already reserved at some level.
            boolean handlerAdded = false;

            // Advance past any empty path elements ...
            while (pathElement < resourcePath.length)
            {
                if (resourcePath[pathElement] == null)
                {
                    throw new IllegalArgumentException
                        ("Null resource path segments are not supported.");
                }
                else if (! resourcePath[pathElement].isEmpty ( ))
                {
                    // Skipping empty segments makes {"a", "", "b"} reach the same node as {"a",
                    // "b"}. It also guarantees that the charAt (0) checks below see a non-empty
                    // string.
                    break;
                }
                else
                {
                    pathElement += 1;
                }
            }

            // If we have reached the end of the path, the resource handler
            // is added at the current node.
            if (pathElement == resourcePath.length)
            {
                // An existing handler is never replaced, so a second registration on the same path
                // returns false.
                if (this.resourceHandler == null)
                {
                    this.resourceHandler = resourceHandler;
                    handlerAdded = true;
                }
            }

            // For non-wildcard path elements, create a new resource map
            // entry if necessary and recurse to the next level of the
            // resource map.
            else if (resourcePath[pathElement].charAt (0) != '?')
            {
                // Segments not starting with '?' are literal keys. Child nodes are created on
                // demand and are pruned again only by removal.
                SubMap subMapNode = subMapEntries.get (resourcePath[pathElement]);
                if (subMapNode == null)
                {
                    subMapNode = new SubMap ( );
                    subMapEntries.put (resourcePath[pathElement], subMapNode);
                }
                handlerAdded = subMapNode.addResourceHandler (resourcePath,
                    pathElement + 1, resourceHandler);
            }

            // For wildcard path elements, only one active wildcard pattern is
            // allowed. Also, an attempt to register a 'Leaf Node' resource
            // handler as a wildcard is disallowed.
            else if (resourceHandler.isLeafNode ( ))
            {
                // This applies wherever the wildcard appears in the path, not only in its last
                // segment.
                throw new IllegalArgumentException
                    ("Wildcard segments are not supported for leaf node resource handlers.");
            }

            // Only make wildcard reservations if the current node has no
            // conflicting sub-map wildcard entry. Attempt to compile the
            // wildcard regular expression as a Java pattern, and if this
            // fails, reject the resource handler registration.
            else if (wildcardString == null)
            {
                try
                {
                    // The pattern is compiled before wildcardString and wildcardNode are set, so a
                    // syntax error leaves this level unreserved.
                    wildcardPattern = Pattern.compile (resourcePath[pathElement].substring (1));
                    wildcardString = resourcePath[pathElement];
                    wildcardNode = new SubMap ( );
                    handlerAdded = wildcardNode.addResourceHandler (resourcePath,
                        pathElement + 1, resourceHandler);
                }

                // Silently reject any invalid wildcard patterns.
                catch (PatternSyntaxException pse)
                {
                    // An invalid pattern is reported only through the false return value.
                    handlerAdded = false;
                }
            }

            // Attempts to register the same wildcard pattern at the same map
            // level can proceed, but other wildcard patterns are not allowed.
            else if (resourcePath[pathElement].equals (wildcardString))
            {
                // Only the identical wildcard string may share the reserved node. A different
                // pattern at this level falls through and returns false.
                handlerAdded = wildcardNode.addResourceHandler (resourcePath,
                    pathElement + 1, resourceHandler);
            }

            return handlerAdded;
        }

        // Resource handler deregistration support. This will attempt to
        // traverse the sub-map hierarchy using the supplied resource path
        // information. Null segments in the path information result in the
        // creation of an exception. Empty path segments are ignored and do
        // not contribute to the nesting level of the hierarchy.
        private ResourceHandler removeResourceHandler (String[] resourcePath, int pathElement)
        {
            // Returns null when no handler is registered at the given path.
            ResourceHandler removedResourceHandler = null;

            // Advance past any empty path elements ...
            while (pathElement < resourcePath.length)
            {
                if (resourcePath[pathElement] == null)
                {
                    throw new IllegalArgumentException
                        ("Null resource path segments are not supported.");
                }
                else if (! resourcePath[pathElement].isEmpty ( ))
                {
                    break;
                }
                else
                {
                    pathElement += 1;
                }
            }

            // If we have reached the end of the path, the resource handler
            // is removed from the current node.
            if (pathElement == resourcePath.length)
            {
                if (this.resourceHandler != null)
                {
                    removedResourceHandler = this.resourceHandler;
                    this.resourceHandler = null;
                }
            }

            // For wildcard entries, only clear the active wildcard pattern
            // if the wildcard sub-map entry is empty.
            else if (resourcePath[pathElement].equals (wildcardString))
            {
                // Removal compares the exact registered string, '?' included, rather than matching
                // against the pattern.
                removedResourceHandler = wildcardNode.removeResourceHandler (resourcePath,
                    pathElement + 1);
                // Releasing the reservation once the wildcard subtree is empty lets a different
                // pattern be registered at this level.
                if (wildcardNode.isEmpty ( ))
                {
                    wildcardString = null;
                    wildcardPattern = null;
                    wildcardNode = null;
                }
            }

            // For non-wildcard entries, traverse the sub-map entries in a
            // similar manner to that used on insertion.
            else
            {
                SubMap subMapNode = subMapEntries.get (resourcePath[pathElement]);
                if (subMapNode != null)
                {
                    removedResourceHandler = subMapNode.removeResourceHandler (resourcePath,
                        pathElement + 1);
                    // Empty children are pruned so that the parent's isEmpty can become true and
                    // the whole branch can be released.
                    if (subMapNode.isEmpty ( ))
                    {
                        subMapEntries.remove (resourcePath[pathElement]);
                    }
                }
            }

            // Return the removed resource handler or null if none was found.
            return removedResourceHandler;
        }

        // Resource handler selection support. This will attempt to traverse
        // the sub-map hierarchy using the supplied resource path information.
        // Null segments in the path information result in the creation of an
        // exception. Empty path segments are ignored and do not contribute to
        // the nesting level of the hierarchy.
        private ResourceHandler selectResourceHandler (String[] resourcePath, int pathElement)
        {
            // Priority is a literal child first, then the wildcard, then a non-leaf handler at
            // this node.
            ResourceHandler selectedResourceHandler = null;

            // Advance past any empty path elements ...
            while (pathElement < resourcePath.length)
            {
                if (resourcePath[pathElement] == null)
                {
                    throw new IllegalArgumentException
                        ("Null resource path segments are not supported.");
                }
                else if (! resourcePath[pathElement].isEmpty ( ))
                {
                    break;
                }
                else
                {
                    pathElement += 1;
                }
            }

            // If we have reached the end of the path, the resource handler
            // registered at this level is selected.
            if (pathElement == resourcePath.length)
            {
                // At the end of the path the handler here is returned even if it is a leaf. The
                // leaf flag only stops matching deeper paths.
                return resourceHandler;
            }

            // If there is a matching non-wildcard sub-map entry, attempt to
            // traverse further into the sub-map hierarchy.
            else
            {
                SubMap subMapNode = subMapEntries.get (resourcePath[pathElement]);
                if (subMapNode != null)
                {
                    selectedResourceHandler = subMapNode.selectResourceHandler
                        (resourcePath, pathElement + 1);
                }
            }

            // If there is a matching wildcard pattern and the local wildcard
            // node is non-null, then attempt to traverse into the wildcard
            // sub-map.
            if (selectedResourceHandler == null)
            {
                if (wildcardPattern != null)
                {
                    // The wildcard is also tried when a literal child exists but found nothing
                    // deeper. matches () requires the whole segment to match the pattern.
                    if (wildcardPattern.matcher (resourcePath[pathElement]).matches ( ))
                    {
                        selectedResourceHandler = wildcardNode.selectResourceHandler
                            (resourcePath, pathElement + 1);
                    }
                }
            }

            // In the absence of any more appropriate matches, return the
            // resource handler registered at the parent level if it allows
            // matching with child resources.
            if (selectedResourceHandler == null)
            {
                if (resourceHandler != null)
                {
                    // Non-leaf handlers act as prefix matches. For example, a non-leaf handler at
                    // {"a"} is selected for {"a", "x", "y"} when nothing deeper matches.
                    if (! resourceHandler.isLeafNode ( ))
                    {
                        selectedResourceHandler = resourceHandler;
                    }
                }
            }

            // Return the selected resource handler or null if none is
            // suitable.
            return selectedResourceHandler;
        }

        // Used to consolidate all resource handlers into a single list.
        private void appendAllResourceHandlers (List<ResourceHandler> resourceHandlerList)
        {
            if (resourceHandler != null)
            {
                // The order is this node's handler, then the wildcard subtree, then literal
                // children in HashMap order, which is unspecified.
                resourceHandlerList.add (resourceHandler);
            }
            if (wildcardNode != null)
            {
                wildcardNode.appendAllResourceHandlers (resourceHandlerList);
            }
            for (SubMap subMap : subMapEntries.values ( ))
            {
                subMap.appendAllResourceHandlers (resourceHandlerList);
            }
        }

        // Used to determine whether the sub-map can be garbage collected.
        // This will occur if there is no resource handler reference, a null
        // wildcard sub-map reference and no sub-map entries.
        private boolean isEmpty ( )
        {
            // wildcardString and wildcardPattern are cleared together with wildcardNode, so
            // checking the node alone is enough.
            return (resourceHandler == null) && (wildcardNode == null) &&
                subMapEntries.isEmpty ( );
        }
    }

    // Root of sub-map hierarchy.
    private final SubMap rootSubMapNode = new SubMap ( );

    // Methods needed to perform IoT server resource management.
    synchronized boolean addResourceHandler (String[] resourcePath, ResourceHandler resourceHandler)
    {
        // A non-null matching path marks a handler as registered. The path is set only after a
        // successful add, so a rejected handler can be offered again.
        if (resourceHandler.getResourceMatchingPath ( ) != null)
        {
            throw new IllegalArgumentException
                ("Specified resource handler is already registered.");

        }
        boolean handlerAdded = rootSubMapNode.addResourceHandler (resourcePath, 0,
            resourceHandler);
        if (handlerAdded)
        {
            resourceHandler.setResourceMatchingPath (resourcePath);
        }
        return handlerAdded;
    }

    synchronized boolean removeResourceHandler (String[] resourcePath)
    {
        // Removal is by path, not by handler: whatever handler sits at that node is removed.
        ResourceHandler removedResourceHandler = rootSubMapNode.removeResourceHandler (resourcePath, 0);
        if (removedResourceHandler != null)
        {
            // Clearing the path allows this handler to be registered again.
            removedResourceHandler.setResourceMatchingPath (null);
        }
        return (removedResourceHandler != null);
    }

    synchronized ResourceHandler selectResourceHandler (String[] resourcePath)
    {
        return rootSubMapNode.selectResourceHandler (resourcePath, 0);
    }

    synchronized List<ResourceHandler> getAllResourceHandlers ( )
    {
        List<ResourceHandler> resourceHandlerList = new LinkedList<ResourceHandler> ( );
        // The list is built under the lock and not shared, so callers can iterate it without
        // holding the lock.
        rootSubMapNode.appendAllResourceHandlers (resourceHandlerList);
        return resourceHandlerList;
    }
}

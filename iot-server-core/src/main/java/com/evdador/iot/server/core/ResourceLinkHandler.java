/*
 * Serves one read-only resource whose body is the link list gathered from every resource handler
 * the server returns. getResource takes an optional filter from the first path element, asks each
 * handler for either its full or its matching links, joins them with commas and encodes the result
 * as UTF-8. PUT, POST and DELETE all answer METHOD_NOT_ALLOWED. No max age, entity tag or link of
 * its own is reported.
 */
package com.evdador.iot.server.core;

import com.evdador.iot.server.ContentDescriptor;
import com.evdador.iot.server.ResourceHandler;
import com.evdador.iot.server.ResponseMessage;
import com.evdador.iot.server.SimpleResource;
import com.evdador.iot.server.SimpleResourceLink;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class ResourceLinkHandler
    implements SimpleResource
{
    // Reference the parent server instance.
    private final IotServerCore iotServer;

    // Construct a resource handler that is bound to the target server
    // instance.
    ResourceLinkHandler (IotServerCore iotServer)
    {
        this.iotServer = iotServer;
    }

    // Implement the content handling methods.
    public ContentDescriptor[] getContentTypes ( )
    {
        // Only one representation is offered: the link format content type with no parameters.
        ContentDescriptor[] contentTypes = new ContentDescriptor[1];
        contentTypes[0] = new ContentDescriptor (ContentDescriptor.ContentType.APP_LINK_FORMAT, null);
        return contentTypes;
    }

    public byte[] getResource (ContentDescriptor contentDescriptor, String[] resourcePath)
    {
        // Extract the optional link attribute query filter fields.
        String attrName = null;
        String attrValue = null;
        // Example: a first element "rt=temp" gives name "rt" and value "temp", while "rt" alone
        // gives value "*". The split limit of 2 keeps any further '=' in the value, so "a=b=c"
        // gives name "a" and value "b=c". A null or empty path leaves the name null, so every
        // handler's full link list is used.
        if ((resourcePath != null) && (resourcePath.length >= 1))
        {
            String[] attrTokens = resourcePath[0].split ("=", 2);
            if (attrTokens.length == 1)
            {
                attrName = attrTokens[0];
                attrValue = "*";
            }
            else if (attrTokens.length == 2)
            {
                attrName = attrTokens[0];
                attrValue = attrTokens[1];
            }
        }

        // Run through the list of resource handlers to extract the desired links.
        StringBuilder linkAttributes = null;
        for (ResourceHandler resourceHandler : iotServer.getAllResourceHandlers ( ))
        {
            List<String> resourceLinks;
            if (attrName == null)
            {
                resourceLinks = resourceHandler.getResourceLinks ( );
            }
            else
            {
                resourceLinks = resourceHandler.getMatchingLinks (attrName, attrValue);
            }

            // Append the resulting links to the concatenated list of link attributes.
            if (resourceLinks != null)
            {
                for (String linkAttribute : resourceLinks)
                {
                    // The builder is created on the first link, so commas go only between links. A
                    // builder still null after the loop means no handler gave any link.
                    if (linkAttributes == null)
                    {
                        linkAttributes = new StringBuilder ( );
                    }
                    else
                    {
                        linkAttributes.append (",");
                    }
                    linkAttributes.append (linkAttribute);
                }
            }
        }

        // Convert the concatenated list of link attributes to a byte array.
        byte[] linkAttributeBytes;
        if (linkAttributes == null)
        {
            // When no links are found the body is an empty array, not null.
            linkAttributeBytes = new byte[0];
        }
        else
        {
            try
            {
                linkAttributeBytes = linkAttributes.toString ( ).getBytes ("UTF-8");
            }
            catch (UnsupportedEncodingException uee)
            {
                // The checked exception is rethrown unchecked, with the original kept as its
                // cause, because getResource declares no checked exceptions.
                RuntimeException re = new RuntimeException ("The UTF-8 encoding should always be supported.");
                re.initCause (uee);
                throw re;
            }
        }

        return linkAttributeBytes;
    }

    public Long getMaxAge ( )
    {
        return null;
    }

    public byte[] getEntityTag ( )
    {
        return null;
    }

    public ResponseMessage.ResponseCode putResource (ContentDescriptor contentDescriptor,
        byte[] resourceRepresentation, String[] resourcePath)
    {
        return ResponseMessage.ResponseCode.METHOD_NOT_ALLOWED;
    }

    public ResponseMessage.ResponseCode postResource (ContentDescriptor contentDescriptor,
        byte[] resourceRepresentation, String[] resourcePath)
    {
        return ResponseMessage.ResponseCode.METHOD_NOT_ALLOWED;
    }

    public ResponseMessage.ResponseCode deleteResource (String[] resourcePath)
    {
        return ResponseMessage.ResponseCode.METHOD_NOT_ALLOWED;
    }

    public SimpleResourceLink getResourceLink ( )
    {
        return null;
    }

}

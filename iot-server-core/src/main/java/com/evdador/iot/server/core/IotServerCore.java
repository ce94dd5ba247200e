/*
 * Ties an IoT server together from three parts: a map of resource handlers, a map of access scopes
 * read back from the stash, and the protocol layers whose request signals feed onSignal. The
 * discovery handler is registered in the constructor. initialise must resolve before the server is
 * handed out, and a layer is subscribed only after its own initialise resolves. Each signalled
 * request passes a fixed chain of checks (path, access, preconditions); if all pass, a transaction
 * object chosen by method builds the response and sends it through the request's protocol context.
 */
package com.evdador.iot.server.core;

import com.evdador.iot.server.AccessManager;
import com.evdador.iot.server.AccessManager.AccessFlags;
import com.evdador.iot.server.ContentDescriptor;
import com.evdador.iot.server.InvalidAuthorityException;
import com.evdador.iot.server.IotServer;
import com.evdador.iot.server.ProtocolContext;
import com.evdador.iot.server.ProtocolLayer;
import com.evdador.iot.server.RequestMessage;
import com.evdador.iot.server.ResourceHandler;
import com.evdador.iot.server.ResponseMessage;
import com.evdador.reaction.Deferrable;
import com.evdador.reaction.Deferred;
import com.evdador.reaction.Reactor;
import com.evdador.reaction.Signal;
import com.evdador.reaction.Signalable;
import com.evdador.stash.StashService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

final class IotServerCore
    implements IotServer, Signalable<RequestMessage>
{
    // Path of the resource discovery handler.
    private static final String[] RESOURCE_LINK_PATH = {".well-known", "core"};

    // Reactor, resource handlers and access scopes of the server.
    private final Reactor reactor;
    private final ResourceHandlerMap resourceHandlerMap = new ResourceHandlerMap ( );
    private final AccessManagerMap accessManagerMap;

    // Creates the server; it is ready once initialise has resolved.
    IotServerCore (Reactor reactor, StashService stashService)
    {
        this.reactor = reactor;
        accessManagerMap = new AccessManagerMap (reactor, stashService);
        // Registering the discovery handler here means it exists before any user handler and is
        // served like any other leaf at .well-known/core.
        resourceHandlerMap.addResourceHandler (RESOURCE_LINK_PATH,
            new SimpleResourceHandler (reactor, new ResourceLinkHandler (this)));
    }

    // Reads back the access scopes, then resolves with the server.
    Deferred<IotServer> initialise ( )
    {
        // The server is handed out only after the access scopes are read back, so access checks
        // never run against a half-loaded map; a read failure is rethrown instead of resolving
        // with the server.
        return accessManagerMap.initialise ( ).addDeferrable (new Deferrable<AccessManagerMap, IotServer> ( )
        {
            public IotServer onCallback (Deferred<AccessManagerMap> deferred, AccessManagerMap map)
            {
                return IotServerCore.this;
            }

            public IotServer onErrback (Deferred<AccessManagerMap> deferred, Exception e)
                throws Exception
            {
                throw e;
            }
        });
    }

    public Deferred<ProtocolLayer> attachProtocolLayer (ProtocolLayer protocolLayer)
    {
        return protocolLayer.initialise ( ).addDeferrable (new Deferrable<ProtocolLayer, ProtocolLayer> ( )
        {
            public ProtocolLayer onCallback (Deferred<ProtocolLayer> deferred, ProtocolLayer layer)
            {
                // Subscribing waits for initialise because the layer gives no request signal while
                // inactive.
                layer.getTransactionRequestSignal ( ).subscribe (IotServerCore.this);
                return layer;
            }

            public ProtocolLayer onErrback (Deferred<ProtocolLayer> deferred, Exception e)
                throws Exception
            {
                throw e;
            }
        });
    }

    public boolean addResourceHandler (String[] resourcePath, ResourceHandler resourceHandler)
    {
        return resourceHandlerMap.addResourceHandler (resourcePath, resourceHandler);
    }

    public boolean removeResourceHandler (String[] resourcePath)
    {
        return resourceHandlerMap.removeResourceHandler (resourcePath);
    }

    public ResourceHandler getResourceHandler (String[] resourcePath)
    {
        return resourceHandlerMap.selectResourceHandler (resourcePath);
    }

    public Deferred<AccessManager> createAccessManager (String accessScopeName, byte[] authorityToken)
        throws InvalidAuthorityException
    {
        return accessManagerMap.createAccessManager (accessScopeName, authorityToken);
    }

    public Deferred<Boolean> removeAccessManager (String accessScopeName, byte[] authorityToken)
        throws InvalidAuthorityException
    {
        return accessManagerMap.removeAccessManager (accessScopeName, authorityToken);
    }

    public AccessManager getAccessManager (String accessScopeName)
    {
        return accessManagerMap.getAccessManager (accessScopeName);
    }

    public List<String> getAccessScopes ( )
    {
        return accessManagerMap.getAccessScopes ( );
    }

    public List<String> getAccessScopes (ResourceHandler resourceHandler)
    {
        return accessManagerMap.getAccessScopes (resourceHandler);
    }

    // Lists every registered resource handler, for resource discovery.
    List<ResourceHandler> getAllResourceHandlers ( )
    {
        return resourceHandlerMap.getAllResourceHandlers ( );
    }

    // Sends a response message on the protocol context of its request.
    void sendResponseMessage (ResourceHandler resourceHandler, ProtocolContext protocolContext,
        ResponseMessage responseMessage)
    {
        // The deferred result of the send is discarded: nothing waits for or reacts to the outcome
        // of transmission.
        protocolContext.transmitResponse (responseMessage).discard ( );
    }

    // Sends a response whose body is a UTF-8 status text.
    void sendStatusString (ResourceHandler resourceHandler, ProtocolContext protocolContext,
        ResponseMessage.ResponseCode responseCode, String statusString)
    {
        ResponseMessage responseMessage = protocolContext.createResponse ( ).setResponseCode (responseCode)
            .setResourceHandler (resourceHandler);
        // A null status text gives a response with a code only and no content type or body, as
        // happens when a caught exception has no message.
        if (statusString != null)
        {
            responseMessage.setContentDescriptor (new ContentDescriptor (ContentDescriptor.ContentType.TEXT_PLAIN,
                ContentDescriptor.ContentType.TEXT_PLAIN.getDefaultParameters ( )))
                .setPayloadData (statusString.getBytes (StandardCharsets.UTF_8));
        }
        sendResponseMessage (resourceHandler, protocolContext, responseMessage);
    }

    // Serves each request signalled by an attached protocol layer.
    public void onSignal (Signal<RequestMessage> signal, RequestMessage requestMessage)
    {
        ProtocolContext protocolContext = requestMessage.getProtocolContext ( );
        String[] uriPath = requestMessage.getUriPath ( );
        // Selection may hand back an ancestor: {"a","b","c"} can select the handler at {"a"}.
        // hasResourcePath then lets that handler decide whether it serves the full path.
        ResourceHandler resourceHandler = resourceHandlerMap.selectResourceHandler (uriPath);
        try
        {
            // Not found is answered before any access check, with no handler attached to the
            // response.
            if ((resourceHandler == null) || ! resourceHandler.hasResourcePath (uriPath))
            {
                sendStatusString (null, protocolContext, ResponseMessage.ResponseCode.RESOURCE_NOT_FOUND,
                    "Resource not found.");
                return;
            }

            // A handler in one or more access scopes needs the method's flag.
            if (! accessManagerMap.getAccessScopes (resourceHandler).isEmpty ( ) && ! accessManagerMap
                .getAccessPermissions (resourceHandler, requestMessage.getAccessToken ( ))
                .contains (getRequiredFlag (requestMessage.getRequestType ( ))))
            {
                sendStatusString (resourceHandler, protocolContext, ResponseMessage.ResponseCode.ACTION_NOT_AUTHORIZED,
                    "Access not authorized.");
                return;
            }

            // Check the If-Match and If-None-Match preconditions.
            byte[] entityTag = resourceHandler.getEntityTag (uriPath);
            // Preconditions run only after access is granted, so a caller without the flag never
            // learns the entity tag.
            List<byte[]> ifMatchTags = requestMessage.getIfMatchTagList ( );
            // A null or empty If-Match list sets no condition; otherwise the current tag must be
            // listed. A resource with a null tag fails any non-empty If-Match, since containsTag
            // never matches null.
            if ((ifMatchTags != null) && ! ifMatchTags.isEmpty ( ) && ! containsTag (ifMatchTags, entityTag))
            {
                sendStatusString (resourceHandler, protocolContext, ResponseMessage.ResponseCode.PRECONDITION_FAILED,
                    "If-Match precondition failed.");
                return;
            }
            List<byte[]> ifNoneMatchTags = requestMessage.getIfNoneMatchTagList ( );
            // An empty If-None-Match list stands for the wildcard and matches any resource, with a
            // tag or without. A match on GET answers that the cached entity is still valid,
            // carrying the tag and no body; on other methods it fails the precondition.
            if ((ifNoneMatchTags != null) && (ifNoneMatchTags.isEmpty ( ) || containsTag (ifNoneMatchTags, entityTag)))
            {
                if (requestMessage.getRequestType ( ) == RequestMessage.RequestCode.GET)
                {
                    sendResponseMessage (resourceHandler, protocolContext, protocolContext.createResponse ( )
                        .setResponseCode (ResponseMessage.ResponseCode.SUCCESS_ENTITY_VALID)
                        .setEntityTag (entityTag).setResourceHandler (resourceHandler));
                }
                else
                {
                    sendStatusString (resourceHandler, protocolContext,
                        ResponseMessage.ResponseCode.PRECONDITION_FAILED, "If-None-Match precondition failed.");
                }
                return;
            }

            // Run the transaction of the request method.
            switch (requestMessage.getRequestType ( ))
            {
                case GET:
                    new RestGetTransaction (this, requestMessage, resourceHandler).initiate ( );
                    break;
                case PUT:
                case POST:
                    new RestPutPostTransaction (this, requestMessage, resourceHandler).initiate ( );
                    break;
                // The enum has four values, so default covers DELETE only.
                default:
                    new RestDeleteTransaction (this, requestMessage, resourceHandler).initiate ( );
                    break;
            }
        }
        catch (Exception e)
        {
            // Exceptions thrown while checking or starting a transaction are answered here with
            // the exception message as text; a null message leaves the response without a body.
            sendStatusString (resourceHandler, protocolContext, ResponseMessage.ResponseCode.SERVER_PROCESSING_ERROR,
                e.getMessage ( ));
        }
    }

    // The access flag each request method needs.
    private static AccessFlags getRequiredFlag (RequestMessage.RequestCode requestCode)
    {
        // GET needs READ, PUT needs MODIFY, POST needs WRITE and DELETE needs DELETE. A POST
        // carrying a token mapped to {WRITE} passes, while a GET with the same token does not.
        switch (requestCode)
        {
            case GET:
                return AccessFlags.READ;
            case PUT:
                return AccessFlags.MODIFY;
            case POST:
                return AccessFlags.WRITE;
            default:
                return AccessFlags.DELETE;
        }
    }

    // Tells whether the entity tag is in the list.
    private static boolean containsTag (List<byte[]> entityTags, byte[] entityTag)
    {
        // A null entity tag never matches. Arrays.equals compares contents, which List.contains
        // would not do for byte arrays.
        if (entityTag != null)
        {
            for (byte[] candidateTag : entityTags)
            {
                if (Arrays.equals (candidateTag, entityTag))
                {
                    return true;
                }
            }
        }
        return false;
    }
}

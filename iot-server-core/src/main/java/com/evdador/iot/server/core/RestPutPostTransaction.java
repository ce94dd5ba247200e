package com.evdador.iot.server.core;

import com.evdador.iot.server.ContentDescriptor;
import com.evdador.iot.server.RequestMessage;
import com.evdador.iot.server.ResourceHandler;
import com.evdador.iot.server.ResponseMessage;
import com.evdador.reaction.Deferrable;
import com.evdador.reaction.Deferred;

/**
 * Handles both PUT and POST. Any request type other than PUT takes the POST path.
 */
final class RestPutPostTransaction
    implements Deferrable<ResponseMessage, Boolean>
{
    // References to the IOT server core instance, the transaction request
    // message and the target resource handler.
    private final IotServerCore iotServer;
    private final RequestMessage requestMessage;
    private final ResourceHandler resourceHandler;

    // Creates the REST PUT or POST transaction.
    RestPutPostTransaction (IotServerCore iotServer, RequestMessage requestMessage,
        ResourceHandler resourceHandler)
    {
        this.iotServer = iotServer;
        this.requestMessage = requestMessage;
        this.resourceHandler = resourceHandler;
    }

    // Initiate the REST PUT or POST transaction.
    void initiate ( )
    {
        // Extract the content type from the request message and ensure that it
        // is valid. If the content type is not valid, generate an error
        // response and exit.
        ContentDescriptor contentDescriptor = requestMessage.getContentDescriptor ( );
        // The content type is checked only when the request carries one. A request without a
        // descriptor reaches the handler unchecked.
        if ((contentDescriptor != null) && ! resourceHandler.isValidContentType (requestMessage.getUriPath ( ), contentDescriptor))
        {
            StringBuilder errorMessage = new StringBuilder ("Unsupported content type : ");
            // Produces a message such as "Unsupported content type : <media type>;<param>".
            errorMessage.append (contentDescriptor.getContentType ( ).getMediaType ( ));
            String[] contentParameters = contentDescriptor.getContentParameters ( );
            if (contentParameters != null)
            {
                for (String contentParameter : contentParameters)
                {
                    errorMessage.append (";").append (contentParameter);
                }
            }

            iotServer.sendStatusString (resourceHandler, requestMessage.getProtocolContext ( ),
                ResponseMessage.ResponseCode.CONTENT_NOT_SUPPORTED, errorMessage.toString ( ));
            // Returning here means neither restPut nor restPost is called for an unsupported
            // content type.
            return;
        }

        // For a PUT transaction, get the deferred response from the resource
        // handler and then attach the transaction state machine.
        Deferred<ResponseMessage> deferredResource;
        // Only PUT is tested explicitly. Every other request code is dispatched as POST.
        if (requestMessage.getRequestType ( ) == RequestMessage.RequestCode.PUT)
        {
            deferredResource = resourceHandler.restPut (requestMessage);
            // A null deferred means PUT is not supported. The reply is sent here and no callbacks
            // follow.
            if (deferredResource == null)
            {
                iotServer.sendStatusString (resourceHandler, requestMessage.getProtocolContext ( ),
                    ResponseMessage.ResponseCode.METHOD_NOT_ALLOWED, "PUT method not supported for this resource.");
            }
            else
            {
                deferredResource.addDeferrable (this, true);
            }
        }

        // For a POST transaction, get the deferred response from the resource
        // handler and then attach the transaction state machine.
        else
        {
            deferredResource = resourceHandler.restPost (requestMessage);
            // A null deferred means POST is not supported. The reply is sent here and no callbacks
            // follow.
            if (deferredResource == null)
            {
                iotServer.sendStatusString (resourceHandler, requestMessage.getProtocolContext ( ),
                    ResponseMessage.ResponseCode.METHOD_NOT_ALLOWED, "POST method not supported for this resource.");
            }
            else
            {
                deferredResource.addDeferrable (this, true);
            }
        }
    }

    // Called when PUT or POST operation returns normally.
    public Boolean onCallback (Deferred<ResponseMessage> deferred, ResponseMessage responseMessage)
    {
        // Send the response message to the client on the requested endpoint.
        iotServer.sendResponseMessage (resourceHandler,
            requestMessage.getProtocolContext ( ), responseMessage);
        return null;
    }

    // Called when PUT or POST operation throws an exception.
    public Boolean onErrback (Deferred<ResponseMessage> deferred, Exception e)
    {
        // Generate an error response to report the exception.
        iotServer.sendStatusString (resourceHandler, requestMessage.getProtocolContext ( ),
            ResponseMessage.ResponseCode.SERVER_PROCESSING_ERROR, e.getMessage ( ));
        return null;
    }
}

package com.evdador.iot.server.core;

import com.evdador.iot.server.ContentDescriptor;
import com.evdador.iot.server.RequestMessage;
import com.evdador.iot.server.ResourceHandler;
import com.evdador.iot.server.ResponseMessage;
import com.evdador.reaction.Deferrable;
import com.evdador.reaction.Deferred;

import java.util.List;

/**
 * Handles one GET request, including content negotiation. Exactly one response is sent per
 * transaction.
 */
final class RestGetTransaction
implements Deferrable<ResponseMessage, Boolean>
{
    // References to the IOT server core instance, the transaction request
    // message and the target resource handler.
    private final IotServerCore iotServer;
    private final RequestMessage requestMessage;
    private final ResourceHandler resourceHandler;

    // Creates the REST GET transaction.
    RestGetTransaction (IotServerCore iotServer, RequestMessage requestMessage,
        ResourceHandler resourceHandler)
    {
        this.iotServer = iotServer;
        this.requestMessage = requestMessage;
        this.resourceHandler = resourceHandler;
    }

    // Initiate the REST GET transaction.
    void initiate ( )
    {
        // Extract the requested content type from the request message when
        // dispatching to the target resource handler. The resource handler can
        // then be called to perform the content negotiation function.
        List<ContentDescriptor> contentTypes = requestMessage.getAcceptableContentTypes ( );
        // The first type in the client's order that the handler accepts wins. A null list leaves
        // contentType null, and the handler chooses.
        ContentDescriptor contentType = null;
        if (contentTypes != null)
        {
            for (ContentDescriptor candidateContentType : contentTypes)
            {
                if (resourceHandler.isValidContentType (requestMessage.getUriPath ( ), candidateContentType))
                {
                    contentType = candidateContentType;
                    break;
                }
            }
        }

        // If no acceptable content type has been found, send an error
        // response and exit.
        if ((contentTypes != null) && (contentType == null))
        {
            // Build an error string to describe the requested content types.
            StringBuilder errorMessage = new StringBuilder ("No supported content type :");
            // This branch runs only when the client listed types. An empty list also lands here,
            // giving the message "No supported content type :" with nothing after it.
            for (ContentDescriptor contentDescriptor : contentTypes)
            {
                // Each type is written as " <media type>;<param>;<param>".
                errorMessage.append (" ").append (contentDescriptor.getContentType ( ).getMediaType ( ));
                String[] contentParameters = contentDescriptor.getContentParameters ( );
                if (contentParameters != null)
                {
                    for (String contentParameter : contentParameters)
                    {
                        errorMessage.append (";").append (contentParameter);
                    }
                }
            }

            iotServer.sendStatusString (resourceHandler, requestMessage.getProtocolContext ( ),
                ResponseMessage.ResponseCode.CONTENT_NOT_ACCEPTABLE, errorMessage.toString ( ));
            // Returning here means restGet is never called for a failed negotiation.
            return;
        }

        // Now initiate the GET operation with the desired content type.
        Deferred<ResponseMessage> deferredResource;
        // contentType is null here only when the request carried no acceptable types list.
        deferredResource = resourceHandler.restGet (requestMessage, contentType);

        // If no response is returned, then this is a reflection of the
        // resource not allowing the GET method to be applied.
        if (deferredResource == null)
        {
            // A null deferred means GET is not supported. No callbacks follow.
            iotServer.sendStatusString (resourceHandler, requestMessage.getProtocolContext ( ),
                ResponseMessage.ResponseCode.METHOD_NOT_ALLOWED, "GET method not supported for this resource.");
        }

        // Attach the transaction state machine to the deferred response.
        else
        {
            deferredResource.addDeferrable (this, true);
        }
    }

    // Called when GET operation returns normally.
    public Boolean onCallback (Deferred<ResponseMessage> deferred, ResponseMessage responseMessage)
    {
        // Send the response message to the client on the requested endpoint.
        iotServer.sendResponseMessage (resourceHandler,
            requestMessage.getProtocolContext ( ), responseMessage);
        return null;
    }

    // Called when GET operation throws an exception.
    public Boolean onErrback (Deferred<ResponseMessage> deferred, Exception e)
    {
        // Generate an error response to report the exception.
        e.printStackTrace ( );
        // The exception message becomes the status text, and it can be null.
        iotServer.sendStatusString (resourceHandler, requestMessage.getProtocolContext ( ),
            ResponseMessage.ResponseCode.SERVER_PROCESSING_ERROR, e.getMessage ( ));
        return null;
    }
}

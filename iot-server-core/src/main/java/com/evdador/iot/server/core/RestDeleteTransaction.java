package com.evdador.iot.server.core;

import com.evdador.iot.server.RequestMessage;
import com.evdador.iot.server.ResourceHandler;
import com.evdador.iot.server.ResponseMessage;
import com.evdador.reaction.Deferrable;
import com.evdador.reaction.Deferred;

/**
 * Handles one DELETE request. Exactly one response is sent, either directly from initiate or later
 * from onCallback or onErrback.
 */
final class RestDeleteTransaction
implements Deferrable<ResponseMessage, Boolean>
{
    // References to the IOT server core instance, the transaction request
    // message and the target resource handler.
    private final IotServerCore iotServer;
    private final RequestMessage requestMessage;
    private final ResourceHandler resourceHandler;

    // Creates the REST DELETE transaction.
    RestDeleteTransaction (IotServerCore iotServer, RequestMessage requestMessage,
        ResourceHandler resourceHandler)
    {
        this.iotServer = iotServer;
        this.requestMessage = requestMessage;
        this.resourceHandler = resourceHandler;
    }

    // Initiate the REST DELETE transaction.
    void initiate ( )
    {
        // Initiate the DELETE operation.
        Deferred<ResponseMessage> deferredResponse;
        deferredResponse = resourceHandler.restDelete (requestMessage);
        // A null deferred from the handler means the resource does not support DELETE. The reply
        // is sent here and no callbacks follow.
        if (deferredResponse == null)
        {
            iotServer.sendStatusString (resourceHandler, requestMessage.getProtocolContext ( ),
                ResponseMessage.ResponseCode.METHOD_NOT_ALLOWED,
                "DELETE method not supported for this resource.");
        }

        // Attach the transaction state machine to the deferred response.
        else
        {
            // From here on the response is sent only by onCallback or onErrback.
            deferredResponse.addDeferrable (this, true);
        }
    }

    // Called when DELETE operation returns normally.
    public Boolean onCallback (Deferred<ResponseMessage> deferred, ResponseMessage responseMessage)
    {
        // Send the response message to the client on the requested endpoint.
        iotServer.sendResponseMessage (resourceHandler,
            requestMessage.getProtocolContext ( ), responseMessage);
        return null;
    }

    // Called when DELETE operation throws an exception.
    public Boolean onErrback (Deferred<ResponseMessage> deferred, Exception e)
    {
        // Generate an error response to report the exception.
        iotServer.sendStatusString (resourceHandler, requestMessage.getProtocolContext ( ),
            ResponseMessage.ResponseCode.SERVER_PROCESSING_ERROR, e.getMessage ( ));
        return null;
    }
}

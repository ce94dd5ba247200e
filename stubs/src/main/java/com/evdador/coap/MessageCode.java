package com.evdador.coap;

/** Stand-in for the maker's CoAP library: the CoAP message codes, as class
 *  and detail, and the local status of a sent message.
 */
public enum MessageCode
{
    METHOD_GET (0, 1), METHOD_POST (0, 2), METHOD_PUT (0, 3), METHOD_DELETE (0, 4),
    METHOD_FETCH (0, 5), METHOD_PATCH (0, 6), METHOD_IPATCH (0, 7),
    SUCCESS_CREATED (2, 1), SUCCESS_DELETED (2, 2), SUCCESS_VALID (2, 3), SUCCESS_CHANGED (2, 4),
    SUCCESS_CONTENT (2, 5),
    CLIENT_BAD_REQUEST (4, 0), CLIENT_UNAUTHORIZED (4, 1), CLIENT_BAD_OPTION (4, 2),
    CLIENT_RESOURCE_NOT_FOUND (4, 4), CLIENT_METHOD_NOT_ALLOWED (4, 5), CLIENT_NOT_ACCEPTABLE (4, 6),
    CLIENT_PRECONDITION_FAILED (4, 12), CLIENT_UNSUPPORTED_CONTENT_FORMAT (4, 15),
    SERVER_INTERNAL_ERROR (5, 0),
    LOCAL_MESSAGE_SENT_OK (-1, 0);

    private final int rawCode;

    MessageCode (int codeClass, int codeDetail)
    {
        rawCode = (codeClass < 0) ? -1 : (codeClass << 5) | codeDetail;
    }

    /** Gets the code byte of the message header, or -1 for a local status. */
    public int getRawCode ()
    {
        return rawCode;
    }

    public boolean isRequest ()
    {
        return (rawCode > 0) && (rawCode < 32);
    }

    /** Gets the code of a message header's code byte, or null. */
    public static MessageCode fromRawCode (int rawCode)
    {
        for (MessageCode messageCode : values ())
        {
            if (messageCode.rawCode == rawCode)
            {
                return messageCode;
            }
        }
        return null;
    }
}

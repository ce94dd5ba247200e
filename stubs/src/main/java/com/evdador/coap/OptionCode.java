package com.evdador.coap;

/** Stand-in for the maker's CoAP library: the CoAP options known to the
 *  port, with their option numbers. The bearer token takes a number of the
 *  experimental range.
 */
public enum OptionCode
{
    IF_MATCH (1), URI_HOST (3), ENTITY_TAG (4), IF_NONE_MATCH (5), URI_PORT (7), URI_PATH (11),
    CONTENT_FORMAT (12), MAX_AGE (14), URI_QUERY (15), ACCEPT_FORMAT (17), BEARER_TOKEN (65000);

    private final int number;

    OptionCode (int number)
    {
        this.number = number;
    }

    public int getNumber ()
    {
        return number;
    }

    /** Gets the option of the number, or null when it is not known. */
    public static OptionCode fromNumber (int number)
    {
        for (OptionCode optionCode : values ())
        {
            if (optionCode.number == number)
            {
                return optionCode;
            }
        }
        return null;
    }
}

package com.evdador.coap;

/** Stand-in for the maker's CoAP library: a CoAP message to be sent.
 */
public interface CoapTxMessage
{
    CoapTxMessage setMessageCode (MessageCode messageCode);

    CoapTxMessage setPayload (byte[] payload);

    /** Sets the payload to the UTF-8 bytes of the text. */
    CoapTxMessage setPayloadString (String payload);

    CoapTxMessage setIntegerOption (OptionCode optionCode, int value);

    CoapTxMessage setLongIntegerOption (OptionCode optionCode, long value);

    CoapTxMessage setOpaqueOption (OptionCode optionCode, byte[] value);
}

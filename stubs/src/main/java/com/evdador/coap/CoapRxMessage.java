package com.evdador.coap;

import java.util.List;

/** Stand-in for the maker's CoAP library: a received CoAP message. The
 *  option getters give null when the option is absent.
 */
public interface CoapRxMessage
{
    MessageCode getMessageCode ();

    /** Gets the numbers of the critical options not known, or null. */
    List<Integer> getUnknownOptions ();

    byte[] getOpaqueOption (OptionCode optionCode);

    List<byte[]> getOpaqueRptOption (OptionCode optionCode);

    List<String> getStringRptOption (OptionCode optionCode);

    Integer getIntegerOption (OptionCode optionCode);

    /** Gets the payload, or null when there is none. */
    byte[] getPayload ();
}

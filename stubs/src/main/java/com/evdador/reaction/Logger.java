package com.evdador.reaction;

/** Stand-in for the maker's Reaction library: the logger the reactor hands
 *  out, a java.util.logging logger whose records also go to the handler the
 *  reactor is given (the OSGi log service, inside OSGi).
 */
public class Logger extends java.util.logging.Logger
{
    Logger (String name)
    {
        super (name, null);
        setParent (java.util.logging.Logger.getLogger (""));
    }
}

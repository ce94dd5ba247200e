package com.evdador.iot.server;

/** The discovery link of a simple resource.
 */
public interface SimpleResourceLink
{
}

package com.evdador.iot.server.http;

import com.evdador.iot.server.ProtocolLayer;
import com.evdador.reaction.Deferred;

import java.net.InetSocketAddress;

/**
 * The IoT server HTTP factory service creates the HTTP and HTTPS protocol
 * layers which can be attached to IoT server instances.
 */
public interface IotServerHttpFactory {

  /**
   * Creates a plain HTTP protocol layer.
   *
   * @param inetSocketAddress The socket address the server binds to.
   * @param serverBacklog The number of pending connections that can be queued.
   * @return Returns the deferred protocol layer.
   */
  Deferred<ProtocolLayer> createHttpProtocolLayer
    (InetSocketAddress inetSocketAddress, int serverBacklog);

  /**
   * Creates a secure HTTPS protocol layer.
   *
   * @param inetSocketAddress The socket address the server binds to.
   * @param serverBacklog The number of pending connections that can be queued.
   * @param keyStoreFileName The path to the Java secure keystore file.
   * @param keyStorePassword The keystore password, or <code>null</code>.
   * @param keyPassword The key password, or <code>null</code>.
   * @return Returns the deferred protocol layer.
   */
  Deferred<ProtocolLayer> createHttpsProtocolLayer
    (InetSocketAddress inetSocketAddress, int serverBacklog,
    String keyStoreFileName, String keyStorePassword, String keyPassword);
}

package com.evdador.iot.server.http.core;

import com.evdador.iot.server.ProtocolLayer;
import com.evdador.iot.server.http.IotServerHttpFactory;
import com.evdador.reaction.Deferred;
import com.evdador.reaction.Reactor;

import java.net.InetSocketAddress;

/**
 * The IoT server HTTP factory core class implements the HTTP factory
 * interface used to create secure and insecure HTTP protocol layer
 * instances.
 */
public class IotServerHttpFactoryCore implements IotServerHttpFactory {

  /* Reference the supplied reactor instance. */
  private final Reactor reactor;


  /**
   * The IoT server HTTP factory core constructor simply stores a reference
   * to the supplied reactor instance.
   *
   * @param reactor Reference to the reactor instance that is used to 
   *   manage the lifetime of the IoT server HTTP core.
   */
  public IotServerHttpFactoryCore (Reactor reactor) {
    // Every protocol layer this factory creates shares this one reactor.
    this.reactor = reactor;
  }


  /* (non-Javadoc)
   * @see com.evdador.iot.server.http.IotServerHttpFactory#
   * createHttpProtocolLayer(java.net.InetSocketAddress, int)
   */
  @Override
  public Deferred<ProtocolLayer> createHttpProtocolLayer
    (InetSocketAddress inetSocketAddress, int serverBacklog) {
    // The plain HTTP layer is constructed here, before the reactor is involved, and the new
    // instance is passed to reactor.callDeferred to obtain the returned Deferred.
    return reactor.callDeferred (new HttpProtocolLayer
        (reactor, inetSocketAddress, serverBacklog));
  }


  /* (non-Javadoc)
   * @see com.evdador.iot.server.http.IotServerHttpFactory#
   * createHttpsProtocolLayer(java.net.InetSocketAddress, int, 
   * java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public Deferred<ProtocolLayer> createHttpsProtocolLayer
      (InetSocketAddress inetSocketAddress, int serverBacklog,
      String keyStoreFileName, String keyStorePassword, String keyPassword) {
    // HTTPS setup is left entirely to HttpsProtocolLayer.create, which receives the key store file
    // name and both passwords unchanged and supplies the Deferred itself.
    return HttpsProtocolLayer.create (reactor, inetSocketAddress,
        serverBacklog, keyStoreFileName, keyStorePassword, keyPassword);
  }
}

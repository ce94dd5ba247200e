package com.evdador.iot.server.http.core;

import com.sun.net.httpserver.HttpServer;
import com.evdador.iot.server.ProtocolLayer;
import com.evdador.iot.server.RequestMessage;
import com.evdador.reaction.Deferred;
import com.evdador.reaction.Reactor;
import com.evdador.reaction.Signal;
import com.evdador.reaction.Threadable;

import java.net.InetSocketAddress;

/**
 * Plain HTTP protocol layer instances implement the insecure variant of the
 * HTTP protocol supported by the IoT server. It is built on top of the Java SE
 * <code>HttpServer</code> class, in the same way as the secure
 * <code>HttpsProtocolLayer</code>.
 */
public final class HttpProtocolLayer implements ProtocolLayer {

  /* The reactor instance used to manage the protocol layer. */
  private final Reactor reactor;

  /* Description fields for the IP socket transport stream. */
  private final InetSocketAddress inetSocketAddress;
  private final int serverBacklog;

  /* Reference to the embedded server instance. */
  private HttpServer sunHttpServer = null;

  /* Reference to the client request message signal. */
  private Signal<RequestMessage> transactionRequestSignal = null;

  /* Timeout to be used for graceful server shutdown operations. */
  private final static int SERVER_SHUTDOWN_TIMEOUT = 15;


  /**
   * Creates a new HTTP protocol layer instance, ready for initialisation.
   */
  HttpProtocolLayer (Reactor reactor, InetSocketAddress inetSocketAddress,
      int serverBacklog) {
    this.reactor = reactor;
    this.inetSocketAddress = inetSocketAddress;
    this.serverBacklog = serverBacklog;
  }


  /**
   * Initialises an instance of the embedded HTTP server, binding it and
   * starting the processing of network messages.
   */
  @Override
  public synchronized Deferred<ProtocolLayer> initialise () {
    // The request signal doubles as the active flag. It is non-null only between a successful
    // initialise and teardown.
    if (transactionRequestSignal != null) {
      throw new IllegalStateException
          ("HTTP protocol layer already initialised.");
    }
    try {
      HttpRequestHandler httpRequestHandler =
          new HttpRequestHandler (reactor);
      transactionRequestSignal =
          httpRequestHandler.getTransactionRequestSignal ();
      sunHttpServer = HttpServer.create (inetSocketAddress, serverBacklog);
      sunHttpServer.createContext ("/", httpRequestHandler);
      // Exchanges are handled through the reactor instead of HttpServer's default executor.
      sunHttpServer.setExecutor (new ReactionExecutor (reactor));
      sunHttpServer.start ();
      return reactor.callDeferred (this);
    } catch (Exception error) {
      // Clearing the signal on failure returns the layer to inactive, so initialise may be called
      // again.
      transactionRequestSignal = null;
      return reactor.failDeferred (error);
    }
  }


  /**
   * Performs teardown of the embedded HTTP server, stopping it in a separate
   * thread.
   */
  @Override
  public synchronized Deferred<ProtocolLayer> teardown () {
    if (transactionRequestSignal == null) {
      throw new IllegalStateException
          ("HTTP protocol layer not active on teardown request.");
    }
    // The fields are cleared under the lock before stopping. getTransactionRequestSignal then
    // returns null at once, and initialise is allowed again while the old server is still
    // stopping.
    HttpServer serverInstance = sunHttpServer;
    sunHttpServer = null;
    transactionRequestSignal = null;
    // stop can block for up to the shutdown timeout, so it runs on its own thread instead of under
    // this lock.
    return reactor.runThread (new TeardownTask(), serverInstance);
  }


  /**
   * Obtains the transaction request signal, or <code>null</code> if the
   * protocol layer is not active.
   */
  @Override
  public synchronized Signal<RequestMessage> getTransactionRequestSignal () {
    return transactionRequestSignal;
  }


  /**
   * The teardown task stops the server, which may block.
   */
  private final class TeardownTask implements
    Threadable<HttpServer,ProtocolLayer> {

    @Override
    public ProtocolLayer run (HttpServer httpServer) throws Exception {
      httpServer.stop(SERVER_SHUTDOWN_TIMEOUT);
      return HttpProtocolLayer.this;
    }
  }
}

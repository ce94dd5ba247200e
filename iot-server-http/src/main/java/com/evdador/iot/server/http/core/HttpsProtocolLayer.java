package com.evdador.iot.server.http.core;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.evdador.iot.server.ProtocolLayer;
import com.evdador.iot.server.RequestMessage;
import com.evdador.reaction.Deferred;
import com.evdador.reaction.Reactor;
import com.evdador.reaction.Signal;
import com.evdador.reaction.Threadable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Secure HTTPS protocol layer instances are used to implement the secure
 * variant of the HTTP protocol supported by the IoT server, using TLSv1.2.
 * It is built on top of the Java SE <code>HttpsServer</code> class which is
 * used to provide the underlying server threading model and HTTP protocol
 * support.
 */
public final class HttpsProtocolLayer implements ProtocolLayer {

  /* The reactor instance used to manage the protocol layer. */
  private final Reactor reactor;

  /* Description fields for the IP socket transport stream. */
  private final InetSocketAddress inetSocketAddress;
  private final int serverBacklog;
  /**
   * This is built by DefaultSetupTask off the caller's thread, so keystore loading never runs in
   * the constructor.
   */
  private final HttpsConfigurator httpsConfigurator;

  /* Reference to the embedded server instance. */
  private HttpsServer sunHttpsServer = null;
  
  /* Reference to the client request message signal. */
  private Signal<RequestMessage> transactionRequestSignal = null;
  
  /* Timeout to be used for graceful server shutdown operations. */
  private final static int SERVER_SHUTDOWN_TIMEOUT = 15;
  

  /**
   * Starts the creation of a new secure HTTPS protocol layer instance. This
   * will return a deferred which will be resolved once the protocol layer
   * construction steps have completed. It will fail if any errors occur during
   * construction.
   *
   * @param reactor Reference to the framework reactor that manages the
   *   lifetime of the HTTPS protocol layer.
   * @param inetSocketAddress The internet protocol socket address that defines
   *   the secure HTTPS interface adaptor binding.
   * @param serverBacklog The number of pending connections that can be queued
   *   for servicing before connections are rejected.
   * @param keyStoreFileName The path to the Java secure keystore file.
   * @param keyStorePassword The password for the Java secure keystore. A value
   *   of <code>null</code> can be used if the keystore is not password 
   *   protected.
   * @param keyPassword The password for the keys stored within the Java 
   *   secure keystore. A value of <code>null</code> can be used if the 
   *   keystore entries are not password protected.
   * @return Returns a deferred which will be used to signal construction
   *   completion or failure. On successful completion the result will be the
   *   new HTTPS protocol layer instance that is ready for initialisation.
   */
  static public Deferred<ProtocolLayer> create (Reactor reactor,
      InetSocketAddress inetSocketAddress, int serverBacklog,
      String keyStoreFileName, String keyStorePassword, String keyPassword) {
    // The passwords travel as the thread argument rather than task fields. Index 0 is the keystore
    // password and index 1 the key password, the order run() reads them in. The deferred fails
    // with any setup exception.
    return reactor.runThread (new DefaultSetupTask (reactor,
        inetSocketAddress, serverBacklog, keyStoreFileName),
        new String[] { keyStorePassword, keyPassword });
  }
  
  
  /**
   * The HTTPS protocol layer instance constructor performs all of the setup
   * steps that do not potentially block. It is private and is only called by
   * the dedicated setup task associated with the protocol layer instance.
   */
  private HttpsProtocolLayer (Reactor reactor, InetSocketAddress inetSocketAddress,
      int serverBacklog, HttpsConfigurator httpsConfigurator) {
    this.reactor = reactor;
    this.inetSocketAddress = inetSocketAddress;
    this.serverBacklog = serverBacklog;
    this.httpsConfigurator = httpsConfigurator;
  }
  
  
  /**
   * Initialises an instance of the secure embedded HTTPS server. This will
   * activate the HTTPS stack and initiate processing of network messages.
   *
   * @return Returns a deferred which will be resolved with this protocol
   *   layer once the initialisation has been completed and which will fail
   *   if the initialisation cannot be completed successfully. 
   * @exception IllegalStateException Thrown if the HTTPS protocol layer has 
   *   already been initialised.
   */
  @Override
  public synchronized Deferred<ProtocolLayer> initialise () {
    // A non-null signal marks the layer as active, from a successful initialise until teardown
    // begins. A second initialise throws instead of binding again.
    if (transactionRequestSignal != null) {
      throw new IllegalStateException 
          ("HTTP protocol layer already initialised.");
    }
    try {
      HttpRequestHandler httpRequestHandler =
          new HttpRequestHandler (reactor);
      // The signal is set before the server starts, so requests arriving straight after start()
      // already have a signal to dispatch on.
      transactionRequestSignal =
          httpRequestHandler.getTransactionRequestSignal ();
      // The socket is bound here, so a port already in use fails with BindException and reaches
      // the catch below.
      sunHttpsServer = HttpsServer.create (inetSocketAddress, serverBacklog);
      sunHttpsServer.createContext ("/", httpRequestHandler);
      // Exchanges run on the reactor's executor instead of the server's default of the dispatching
      // thread.
      sunHttpsServer.setExecutor (new ReactionExecutor (reactor));
      sunHttpsServer.setHttpsConfigurator (httpsConfigurator);
      sunHttpsServer.start ();
      return reactor.callDeferred (this);
    } catch (Exception error) {
      // Clearing the signal returns the layer to its uninitialised state, so initialise can be
      // retried, for example once a busy port is freed.
      transactionRequestSignal = null;
      return reactor.failDeferred (error);
    }
  }
  

  /**
   * Performs teardown of the secure embedded HTTPS server. This will
   * deactivate the HTTPS stack and terminate processing of network 
   * messages. The server is stopped in a separate thread, allowing up to
   * the shutdown timeout for outstanding exchanges to complete.
   *
   * @return Returns a deferred which will be resolved with this protocol
   *   layer once the teardown operation has been completed and which will
   *   fail if the teardown cannot be completed successfully.
   * @exception IllegalStateException Thrown if the HTTPS protocol layer has 
   *   not been initialised or is already inactive.
   */
  @Override
  public synchronized Deferred<ProtocolLayer> teardown () {
    if (transactionRequestSignal == null) {
      throw new IllegalStateException 
          ("HTTP protocol layer not active on teardown request.");
    }
    // Fields are cleared under the lock before the blocking stop. A repeated teardown then throws
    // at once, and the signal getter returns null while shutdown is still running.
    HttpsServer serverInstance = sunHttpsServer;
    sunHttpsServer = null;
    transactionRequestSignal = null;
    // stop() can wait up to the shutdown timeout, so it runs in its own thread instead of holding
    // this monitor.
    return reactor.runThread (new TeardownTask(), serverInstance);
  }
  
  
  /**
   * Obtains a reference to a transaction request signal. This can be used to
   * dispatch transaction progress signals that are used to indicate all state
   * changes associated with transactions that originate from the interface
   * transport layer. The signal is armed on completion of the protocol layer
   * initialisation stage and is cleared on commencement of the protocol layer
   * teardown stage.
   *
   * @return Returns the transaction request signal or <code>null</code> if
   *   the protocol layer is in an invalid state.
   */
  @Override
  public synchronized Signal<RequestMessage> getTransactionRequestSignal () {
    return transactionRequestSignal;
  }
  
  
  /**
   * The teardown task performs all of the potentially blocking actions 
   * associated with protocol layer teardown. This will be executed in a 
   * separate threaded context to avoid lockups due to blocking operations.
   */
  private final class TeardownTask implements
    Threadable<HttpsServer,ProtocolLayer> {

    @Override
    public ProtocolLayer run (HttpsServer httpsServer) throws Exception {
      // The delay is in seconds: up to 15 s for open exchanges to finish before connections are
      // closed.
      httpsServer.stop(SERVER_SHUTDOWN_TIMEOUT);
      return HttpsProtocolLayer.this;
    }
    
  }
  

  /**
   * The default setup task creates and initialises an HTTPS configurator 
   * instance to provide support for TLSv1.2 security. It uses the supplied
   * password strings to configure the secure keystore and key management
   * features. This will be executed in a separate threaded context to avoid
   * lockups due to blocking operations.
   */
  private static final class DefaultSetupTask implements
    Threadable<String[],ProtocolLayer> {

    /* The reactor instance used to manage the HTTPS instance. */
    private final Reactor reactor;

    /* Description fields for the IP socket transport stream. */
    private final InetSocketAddress inetSocketAddress;
    private final int serverBacklog;

    /* The path to the Java secure keystore file. */
    private final String keyStoreFileName;
    
    
    /**
     * The default setup task constructor stores the site specific information
     * that is used to control the secure HTTPS configurator setup process.
     * @param reactor Reference to the framework reactor that manages the 
     *   lifetime of the HTTPS protocol layer.
     * @param inetSocketAddress The internet protocol socket address that
     *   defines the secure HTTPS interface adaptor binding.
     * @param serverBacklog The number of pending connections that can be
     *   queued for servicing before connections are rejected.
     * @param keyStoreFileName The path to the Java secure keystore file.
     */
    private DefaultSetupTask (Reactor reactor,
        InetSocketAddress inetSocketAddress, int serverBacklog, 
        String keyStoreFileName) {
      this.reactor = reactor;
      this.inetSocketAddress = inetSocketAddress;
      this.serverBacklog = serverBacklog;
      this.keyStoreFileName = keyStoreFileName;
    }
    
    
    /* (non-Javadoc)
     * @see com.evdador.reaction.Threadable#run(java.lang.Object)
     */
    @Override
    public ProtocolLayer run (String[] keyStorePasswords)
        throws NoSuchAlgorithmException, KeyManagementException,
        UnrecoverableKeyException, KeyStoreException, CertificateException,
        IOException {
      // The file must be readable as the JVM's default keystore type.
      KeyStore ks = KeyStore.getInstance (KeyStore.getDefaultType ());
      InputStream fis = null;
      try {
        fis = new FileInputStream (keyStoreFileName);
        // A null store password loads the keystore without checking its integrity.
        ks.load (fis, keyStorePasswords[0] == null ? null :
            keyStorePasswords[0].toCharArray ());
      } finally {
        // The stream is closed whether or not loading throws. A missing file throws from the
        // constructor, leaving fis null.
        if (fis != null) {
          fis.close ();
        }
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance ("SunX509");
      // The key password recovers the private keys. A wrong one fails with
      // UnrecoverableKeyException, which fails the deferred.
      kmf.init (ks, keyStorePasswords[1] == null ? null :
          keyStorePasswords[1].toCharArray ());
      SSLContext sc = SSLContext.getInstance ("TLSv1.2");
      // Nulls select the default trust managers and random source, so only the key managers come
      // from the keystore.
      sc.init (kmf.getKeyManagers(), null, null);
      HttpsConfigurator configurator = new HttpsConfigurator (sc);
      return new HttpsProtocolLayer (reactor,
          inetSocketAddress, serverBacklog, configurator);
    }
  }
}

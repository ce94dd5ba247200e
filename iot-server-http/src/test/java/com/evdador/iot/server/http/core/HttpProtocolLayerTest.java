/*
 * These tests check an HTTP protocol layer attached to a working IoT server. For each test, setup
 * builds a server on a file stash in a fresh temporary folder, attaches a layer bound to a free
 * loopback port, and records its base URI; teardown stops that layer again. The tests use the JDK
 * HttpClient against the discovery path. They check status codes, the link-format content type,
 * Accept negotiation, bearer-token access through an access manager, and an HTTPS layer that first
 * fails to bind a taken port and then serves once the port is free.
 */
package com.evdador.iot.server.http.core;

import static org.junit.Assert.*;

import com.evdador.iot.server.AccessManager;
import com.evdador.iot.server.AccessManager.AccessFlags;
import com.evdador.iot.server.IotServer;
import com.evdador.iot.server.ProtocolLayer;
import com.evdador.iot.server.core.IotServerFactoryCore;
import com.evdador.reaction.Reactor;
import com.evdador.reaction.ReactorCore;
import com.evdador.stash.FileStashFactory;

import java.io.File;
import java.io.FileInputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.EnumSet;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpProtocolLayerTest {

  /**
   * Gives each test its own folder, removed afterwards, which holds the stash file and the
   * generated keystore.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder ();

  /**
   * One reactor is shared by the server, stash and HTTP factories so that all their deferred calls
   * run on it.
   */
  private final Reactor reactor = new ReactorCore ();
  private final IotServerHttpFactoryCore httpFactory = new IotServerHttpFactoryCore (reactor);
  private IotServer iotServer;
  private ProtocolLayer protocolLayer;
  private String baseUri;

  @Before
  public void startServer () throws Exception {
    iotServer = new IotServerFactoryCore (reactor).createIotServer (new FileStashFactory (reactor)
        .initStashService (new File (folder.getRoot (), "test.stash").toURI ().toString ()).defer ()).defer ();
    // The probe socket is already closed when this returns, so the layer can bind the port itself.
    int port = freePort ();
    protocolLayer = httpFactory.createHttpProtocolLayer (new InetSocketAddress ("127.0.0.1", port), 0).defer ();
    iotServer.attachProtocolLayer (protocolLayer).defer ();
    baseUri = "http://127.0.0.1:" + port;
  }

  @After
  public void stopServer () throws Exception {
    protocolLayer.teardown ().defer ();
  }

  /**
   * Binding port 0 lets the operating system pick an unused port, and try-with-resources releases
   * it before the number is used.
   */
  private static int freePort () throws Exception {
    try (ServerSocket socket = new ServerSocket (0)) {
      return socket.getLocalPort ();
    }
  }

  private static HttpResponse<String> send (HttpClient client, HttpRequest.Builder request) throws Exception {
    return client.send (request.build (), HttpResponse.BodyHandlers.ofString (StandardCharsets.UTF_8));
  }

  private HttpResponse<String> send (HttpRequest.Builder request) throws Exception {
    // A new default client has no custom SSL context, so this overload serves only the plain HTTP
    // tests.
    return send (HttpClient.newHttpClient (), request);
  }

  private HttpRequest.Builder discovery () {
    // This is the CoRE resource discovery path, answered in the link format of RFC 6690.
    return HttpRequest.newBuilder (URI.create (baseUri + "/.well-known/core"));
  }

  @Test
  public void discoveryAnswersInLinkFormat () throws Exception {
    HttpResponse<String> response = send (discovery ());
    assertEquals (200, response.statusCode ());
    assertEquals ("application/link-format", response.headers ().firstValue ("Content-Type").get ());
    // A wildcard Accept range, even at quality 0.1, still admits link format, but an Accept header
    // naming only JSON is refused with 406.
    assertEquals (200, send (discovery ().header ("Accept", "text/html, */*;q=0.1")).statusCode ());
    assertEquals (406, send (discovery ().header ("Accept", "application/json")).statusCode ());
  }

  @Test
  public void unknownPathsAndMethodsAreRefused () throws Exception {
    // The percent-encoded space checks that an encoded path that matches no resource gives 404.
    assertEquals (404, send (HttpRequest.newBuilder (URI.create (baseUri + "/no/such%20path"))).statusCode ());
    // A method the discovery resource does not take gives 400, and the body of the OPTIONS answer
    // names the method.
    assertEquals (400, send (discovery ().POST (HttpRequest.BodyPublishers.noBody ())).statusCode ());
    HttpResponse<String> response = send (discovery ().method ("OPTIONS", HttpRequest.BodyPublishers.noBody ()));
    assertEquals (400, response.statusCode ());
    assertTrue (response.body ().contains ("OPTIONS"));
  }

  @Test
  public void bearerTokensReachTheAccessCheck () throws Exception {
    byte[] authority = "authority".getBytes (StandardCharsets.UTF_8);
    AccessManager accessManager = iotServer.createAccessManager ("scope", authority).defer ();
    // Putting the discovery handler into the scope makes its requests subject to the access check.
    accessManager.addToAccessScope (authority,
        iotServer.getResourceHandler (new String[] {".well-known", "core"}));
    // READ is granted to this token for the scope's authority; the requests below expect 200 only
    // with this token.
    accessManager.setAccessPermissions (authority, new byte[] {-5, -1}, EnumSet.of (AccessFlags.READ)).defer ();
    // Requests with no Authorization header, or with a token that was granted nothing, are
    // expected to get 401.
    assertEquals (401, send (discovery ()).statusCode ());
    assertEquals (401, send (discovery ().header ("Authorization", "Bearer AQI=")).statusCode ());
    assertEquals (200, send (discovery ().header ("Authorization", "Bearer -_8=")).statusCode ());
  }

  @Test
  public void httpsLayerServesWithTheKeystore () throws Exception {
    File keyStore = new File (folder.getRoot (), "test.jks");
    // The JDK's own keytool writes a self-signed RSA key. The IP subject alternative name lets the
    // client accept the certificate for 127.0.0.1.
    Process keytool = new ProcessBuilder (System.getProperty ("java.home") + "/bin/keytool", "-genkeypair",
        "-keystore", keyStore.getPath (), "-storetype", "JKS", "-storepass", "storepass", "-keypass", "keypass",
        "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1")
        .inheritIO ().start ();
    assertEquals (0, keytool.waitFor ());
    int port = freePort ();
    ProtocolLayer httpsLayer = httpFactory.createHttpsProtocolLayer (new InetSocketAddress ("127.0.0.1", port),
        0, keyStore.getPath (), "storepass", "keypass").defer ();
    // While its port is taken the layer fails to start, and it starts once the port is free.
    try (ServerSocket taken = new ServerSocket (port, 0, InetAddress.getByName ("127.0.0.1"))) {
      iotServer.attachProtocolLayer (httpsLayer).defer ();
      fail ();
    } catch (BindException expected) {
    }
    // The blocking socket is closed by now, so the same layer object must now attach.
    iotServer.attachProtocolLayer (httpsLayer).defer ();

    // The generated keystore doubles as the client trust store, so the self-signed certificate is
    // the only root the client trusts.
    KeyStore trusted = KeyStore.getInstance ("JKS");
    try (FileInputStream input = new FileInputStream (keyStore)) {
      trusted.load (input, "storepass".toCharArray ());
    }
    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance (TrustManagerFactory.getDefaultAlgorithm ());
    trustManagers.init (trusted);
    SSLContext sslContext = SSLContext.getInstance ("TLSv1.2");
    // No key managers are given because the client does not authenticate itself.
    sslContext.init (null, trustManagers.getTrustManagers (), null);
    HttpClient client = HttpClient.newBuilder ().sslContext (sslContext).build ();
    HttpResponse<String> response = send (client,
        HttpRequest.newBuilder (URI.create ("https://127.0.0.1:" + port + "/.well-known/core")));
    // Stopping the layer before the asserts means that a failed assert still leaves the port
    // released.
    httpsLayer.teardown ().defer ();
    assertEquals (200, response.statusCode ());
    assertEquals ("application/link-format", response.headers ().firstValue ("Content-Type").get ());
  }
}

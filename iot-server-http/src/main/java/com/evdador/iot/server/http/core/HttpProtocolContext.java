/*
 * Binds one HTTP exchange to the server's response path. createResponse hands out
 * HttpResponseMessage instances, and transmitResponse turns one back into headers, a status, a
 * body and a closed exchange, reporting an I/O failure as a failed deferred. close ends the
 * exchange without any response.
 */
package com.evdador.iot.server.http.core;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.evdador.iot.server.ProtocolContext;
import com.evdador.iot.server.ResponseMessage;
import com.evdador.reaction.Deferred;
import com.evdador.reaction.Reactor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The HTTP protocol context holds the HTTP exchange of one transaction and
 * sends its response.
 */
final class HttpProtocolContext implements ProtocolContext {

  /* The reactor instance and the exchange of the transaction. */
  private final Reactor reactor;
  private final HttpExchange httpExchange;


  HttpProtocolContext (Reactor reactor, HttpExchange httpExchange) {
    this.reactor = reactor;
    this.httpExchange = httpExchange;
  }


  @Override
  public ResponseMessage createResponse () {
    return new HttpResponseMessage ();
  }


  /*
   * Sends the response headers, the status and the body, then closes the
   * exchange.
   */
  @Override
  public Deferred<Boolean> transmitResponse (ResponseMessage responseMessage) {
    // Only responses from createResponse fit this cast; another type raises ClassCastException.
    HttpResponseMessage httpResponse = (HttpResponseMessage) responseMessage;
    Headers headers = httpExchange.getResponseHeaders ();
    if (httpResponse.getContentIanaType () != null) {
      headers.set ("Content-Type", httpResponse.getContentIanaType ());
    }
    if (httpResponse.getEntityTag () != null) {
      headers.set ("ETag", httpResponse.getEntityTag ());
    }
    if (httpResponse.getExpiryTime () != null) {
      headers.set ("Expires", httpResponse.getExpiryTime ());
    }
    byte[] payloadData = httpResponse.getPayloadData ();
    try {
      if (payloadData == null) {
        // A length of -1 tells HttpServer there is no body.
        httpExchange.sendResponseHeaders
            (httpResponse.getHttpEmptyResponseCode (), -1);
      } else {
        // An empty payload also maps to -1, since a length of 0 would make HttpServer use chunked
        // encoding.
        httpExchange.sendResponseHeaders
            (httpResponse.getHttpContentResponseCode (),
            (payloadData.length == 0) ? -1 : payloadData.length);
        OutputStream responseBody = httpExchange.getResponseBody ();
        responseBody.write (payloadData);
      }
      return reactor.callDeferred (true);
    } catch (IOException error) {
      return reactor.failDeferred (error);
    } finally {
      // Runs on success and failure alike, so the exchange is closed before the deferred is
      // returned and cannot be used again.
      httpExchange.close ();
    }
  }


  @Override
  public Deferred<Boolean> close () {
    httpExchange.close ();
    return reactor.callDeferred (true);
  }
}

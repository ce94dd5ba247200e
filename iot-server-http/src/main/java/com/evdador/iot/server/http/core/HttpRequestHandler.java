package com.evdador.iot.server.http.core;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.evdador.iot.server.ContentDescriptor;
import com.evdador.iot.server.ContentDescriptor.ContentType;
import com.evdador.iot.server.RequestMessage;
import com.evdador.reaction.Reactor;
import com.evdador.reaction.Signal;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

/**
 * The HTTP request handler decodes each HTTP exchange into a request message
 * and posts it on the transaction request signal of the protocol layer.
 */
final class HttpRequestHandler implements HttpHandler {

  /* The reactor instance and the transaction request signal. */
  private final Reactor reactor;
  private final Signal<RequestMessage> transactionRequestSignal;


  HttpRequestHandler (Reactor reactor) {
    this.reactor = reactor;
    transactionRequestSignal = reactor.newSignal ();
  }


  /**
   * Gets the restricted transaction request signal, so that application code
   * cannot forge requests.
   */
  Signal<RequestMessage> getTransactionRequestSignal () {
    return transactionRequestSignal.makeRestricted ();
  }


  /*
   * Decodes the exchange and signals the request message. Methods other than
   * the REST ones are answered at once with a bad request status.
   */
  @Override
  public void handle (HttpExchange exchange) throws IOException {
    RequestMessage.RequestCode requestCode;
    try {
      // valueOf is case-sensitive, so only method names that exactly match a constant are mapped.
      // Any other method is answered with 400 and never signalled.
      requestCode = RequestMessage.RequestCode.valueOf
          (exchange.getRequestMethod ());
    } catch (IllegalArgumentException error) {
      byte[] statusMessage = ("Requested method '" + exchange.getRequestMethod ()
          + "' is not valid for RESTful APIs.").getBytes (StandardCharsets.UTF_8);
      exchange.getResponseHeaders ().set ("Content-Type", "text/plain;charset=utf-8");
      // The message length is known, so a fixed-length body is sent rather than a chunked one.
      exchange.sendResponseHeaders (400, statusMessage.length);
      OutputStream responseBody = exchange.getResponseBody ();
      responseBody.write (statusMessage);
      exchange.close ();
      return;
    }

    // The URI path segments and the query terms, URL-decoded.
    List<String> uriPath = new ArrayList<String> ();
    // Empty segments from leading, trailing or doubled slashes are dropped. "/a//b/" gives ["a",
    // "b"], and "/" gives an empty path.
    for (String segment : exchange.getRequestURI ().getRawPath ().split ("/")) {
      if (!segment.isEmpty ()) {
        // URLDecoder turns '+' into a space, but in a path '+' is literal, so it is escaped first
        // and "a+b" stays "a+b". Query terms skip this step, so a '+' there becomes a space.
        uriPath.add (URLDecoder.decode (segment.replace ("+", "%2B"), StandardCharsets.UTF_8));
      }
    }
    String rawQuery = exchange.getRequestURI ().getRawQuery ();
    String[] queryTerms = null;
    if (rawQuery != null) {
      // Terms are split on the raw '&' before decoding, so an encoded "%26" stays inside its term.
      queryTerms = rawQuery.split ("&");
      for (int i = 0; i < queryTerms.length; i++) {
        queryTerms[i] = URLDecoder.decode (queryTerms[i], StandardCharsets.UTF_8);
      }
    }

    // The content type, the acceptable content types and the access token.
    String contentTypeHeader = exchange.getRequestHeaders ().getFirst ("Content-Type");
    ContentDescriptor contentDescriptor =
        (contentTypeHeader == null) ? null : parseMediaType (contentTypeHeader);
    List<ContentDescriptor> acceptableContentList = null;
    List<String> acceptHeaders = exchange.getRequestHeaders ().get ("Accept");
    if (acceptHeaders != null) {
      acceptableContentList = new ArrayList<ContentDescriptor> ();
      for (String mediaRange : String.join (",", acceptHeaders).split (",")) {
        if (mediaRange.split (";")[0].trim ().equals ("*/*")) {
          acceptableContentList = null;
          break;
        }
        ContentDescriptor acceptable = parseMediaType (mediaRange);
        if (acceptable != null) {
          acceptableContentList.add (acceptable);
        }
      }
    }
    String authorization = exchange.getRequestHeaders ().getFirst ("Authorization");
    byte[] accessToken = null;
    if ((authorization != null) && authorization.startsWith ("Bearer ")) {
      // Only the exact "Bearer " prefix, 7 characters including the space, yields a token. Any
      // other scheme leaves the token null.
      accessToken = parseBase64Url (authorization.substring (7).trim ());
    }

    // The entity tag lists and the body.
    List<byte[]> ifMatchTagList =
        parseEntityTags (exchange.getRequestHeaders ().getFirst ("If-Match"));
    List<byte[]> ifNoneMatchTagList =
        parseEntityTags (exchange.getRequestHeaders ().getFirst ("If-None-Match"));
    // The body is read before signalling. An empty body becomes null, so no body and a zero-length
    // body look the same.
    byte[] payloadData = exchange.getRequestBody ().readAllBytes ();
    if (payloadData.length == 0) {
      payloadData = null;
    }

    transactionRequestSignal.signal (new HttpRequestMessage
        (new HttpProtocolContext (reactor, exchange), requestCode, accessToken,
        uriPath.toArray (new String[uriPath.size ()]), queryTerms,
        contentDescriptor, payloadData, ifNoneMatchTagList, ifMatchTagList,
        acceptableContentList));
  }


  /*
   * Gets the content descriptor of a media type with its parameters, or
   * null when the media type is not known.
   */
  private static ContentDescriptor parseMediaType (String mediaType) {
    // The type before the first ';' is matched without regard to case. Any parameters are kept
    // trimmed and in order, so "type ; q=0.5" gives ["q=0.5"].
    String[] fields = mediaType.split (";");
    for (ContentType contentType : ContentType.values ()) {
      if (contentType.getMediaType ().equalsIgnoreCase (fields[0].trim ())) {
        String[] parameters = null;
        if (fields.length > 1) {
          parameters = Arrays.copyOfRange (fields, 1, fields.length);
          for (int i = 0; i < parameters.length; i++) {
            parameters[i] = parameters[i].trim ();
          }
        }
        return new ContentDescriptor (contentType, parameters);
      }
    }
    return null;
  }


  /*
   * Gets the entity tags of an If-Match or If-None-Match header: null when
   * absent, empty for the wildcard.
   */
  private static List<byte[]> parseEntityTags (String header) {
    if (header == null) {
      return null;
    }
    List<byte[]> entityTags = new ArrayList<byte[]> ();
    if (!header.trim ().equals ("*")) {
      for (String entityTag : header.split (",")) {
        // Quotes are stripped and the rest is decoded as base64url, so "\"AQID\"" becomes the
        // bytes 1, 2, 3.
        entityTags.add (parseBase64Url (entityTag.trim ().replace ("\"", "")));
      }
    }
    return entityTags;
  }


  /*
   * Decodes base64url text, the form HttpResponseMessage writes.
   */
  private static byte[] parseBase64Url (String text) {
    // base64url writes '-' and '_' where standard base64 uses '+' and '/'. They are mapped back
    // before decoding.
    return DatatypeConverter.parseBase64Binary
        (text.replace ('_', '/').replace ('-', '+'));
  }
}

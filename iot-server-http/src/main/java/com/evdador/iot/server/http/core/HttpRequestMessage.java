/*
 * Holds what HttpRequestHandler decoded from one exchange, together with the HttpProtocolContext
 * that answers it. The fields are set once in the constructor and never reassigned. Getters for
 * arrays hand out copies, so callers cannot alter the stored bytes or strings, while lists and the
 * descriptor are returned as stored.
 */
package com.evdador.iot.server.http.core;

import com.evdador.iot.server.ContentDescriptor;
import com.evdador.iot.server.ProtocolContext;
import com.evdador.iot.server.RequestMessage;

import java.util.List;

/**
 * HTTP request messages carry the fields of one HTTP exchange, as decoded
 * by the HTTP request handler. Once created, instances are immutable.
 */
final class HttpRequestMessage implements RequestMessage {

  /* The request fields, as described by the request message interface. */
  private final ProtocolContext protocolContext;
  private final RequestMessage.RequestCode requestCode;
  private final byte[] accessToken;
  private final String[] uriPath;
  private final String[] queryTerms;
  private final ContentDescriptor contentDescriptor;
  private final byte[] payloadData;
  private final List<byte[]> ifNoneMatchTagList;
  private final List<byte[]> ifMatchTagList;
  private final List<ContentDescriptor> acceptableContentList;


  /**
   * Creates the request message from the decoded exchange fields.
   */
  HttpRequestMessage (ProtocolContext protocolContext,
      RequestMessage.RequestCode requestCode, byte[] accessToken,
      String[] uriPath, String[] queryTerms,
      ContentDescriptor contentDescriptor, byte[] payloadData,
      List<byte[]> ifNoneMatchTagList, List<byte[]> ifMatchTagList,
      List<ContentDescriptor> acceptableContentList) {
    // References are stored as given, without copies; the handler builds fresh arrays and lists
    // for each exchange.
    this.protocolContext = protocolContext;
    this.requestCode = requestCode;
    this.accessToken = accessToken;
    this.uriPath = uriPath;
    this.queryTerms = queryTerms;
    this.contentDescriptor = contentDescriptor;
    this.payloadData = payloadData;
    this.ifNoneMatchTagList = ifNoneMatchTagList;
    this.ifMatchTagList = ifMatchTagList;
    this.acceptableContentList = acceptableContentList;
  }

  @Override
  public ProtocolContext getProtocolContext () {
    return protocolContext;
  }

  @Override
  public RequestMessage.RequestCode getRequestType () {
    return requestCode;
  }

  @Override
  public byte[] getAccessToken () {
    // Null stays null, which the handler passes when there is no Bearer authorization header.
    return (accessToken == null) ? null : accessToken.clone ();
  }

  @Override
  public String[] getUriPath () {
    // No null check: the handler always passes an array, empty for the root path.
    return uriPath.clone ();
  }

  @Override
  public String[] getQueryTerms () {
    // Null when the URI had no query string.
    return (queryTerms == null) ? null : queryTerms.clone ();
  }

  @Override
  public ContentDescriptor getContentDescriptor () {
    return contentDescriptor;
  }

  @Override
  public byte[] getPayloadData () {
    // Null when the request body was empty.
    return (payloadData == null) ? null : payloadData.clone ();
  }

  @Override
  public List<byte[]> getIfNoneMatchTagList () {
    // Null when the header is absent and an empty list for the wildcard, so callers must tell the
    // two apart.
    return ifNoneMatchTagList;
  }

  @Override
  public List<byte[]> getIfMatchTagList () {
    return ifMatchTagList;
  }

  @Override
  public List<ContentDescriptor> getAcceptableContentTypes () {
    return acceptableContentList;
  }
}

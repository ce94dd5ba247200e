package com.evdador.iot.server.http.core;

import static com.evdador.iot.server.ResponseMessage.ResponseCode.*;

import com.evdador.iot.server.ContentDescriptor;
import com.evdador.iot.server.ResourceHandler;
import com.evdador.iot.server.ResponseMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

/**
 * Mutable response built by chained setters, each returning this. Until setResponseCode is called
 * the code is SERVER_PROCESSING_ERROR, so an unfilled response maps to HTTP 500.
 */
final class HttpResponseMessage implements ResponseMessage {

  /* Default response message response code. */
  private ResponseMessage.ResponseCode responseCode = SERVER_PROCESSING_ERROR;
  
  /* Default response message content descriptor. */
  private ContentDescriptor contentDescriptor = null;
  
  /* Default response message payload data. */
  private byte[] payloadData = null;
  
  /* Default response message entity tag. */
  private byte[] entityTag = null;
  
  /* Maximum age in seconds, or null if no expiry time is set. */
  private Long maxAge = null;
  
  /* Default maximum age in seconds */
  private final static long DEFAULT_MAX_AGE = 60;
  
  /* The resource handler associated with the response message. */
  private ResourceHandler resourceHandler = null;
  
  
  /**
   * The table used to map the abstract response messaging codes onto the
   * HTTP status codes in cases that require a message body.
   */
  private static Map<ResponseCode,Integer> contentResponseCodeMap =
      new EnumMap<ResponseCode,Integer>(ResponseCode.class);
  static {
    contentResponseCodeMap.put (SUCCESS_CREATED, 201);
    contentResponseCodeMap.put (SUCCESS_DELETED, 200);
    contentResponseCodeMap.put (SUCCESS_ENTITY_VALID, 500);
    contentResponseCodeMap.put (SUCCESS_CHANGED, 200);
    contentResponseCodeMap.put (SUCCESS_CONTENT, 200);
    contentResponseCodeMap.put (PRECONDITION_FAILED, 412);
    contentResponseCodeMap.put (RESOURCE_NOT_FOUND, 404);
    contentResponseCodeMap.put (SERVER_PROCESSING_ERROR, 500);
    contentResponseCodeMap.put (CONTENT_NOT_ACCEPTABLE, 406);
    contentResponseCodeMap.put (CONTENT_NOT_SUPPORTED, 415);
    contentResponseCodeMap.put (ACTION_NOT_AUTHORIZED, 401);
    contentResponseCodeMap.put (BAD_REQUEST, 400);
    contentResponseCodeMap.put (METHOD_NOT_ALLOWED, 400);
  }
  
  
  /**
   * The table used to map the abstract response messaging codes onto the
   * HTTP status codes in cases that do not require a message body.
   */
  private static Map<ResponseCode,Integer> emptyResponseCodeMap =
      new EnumMap<ResponseCode,Integer>(ResponseCode.class);
  static {
    emptyResponseCodeMap.put (SUCCESS_CREATED, 201);
    emptyResponseCodeMap.put (SUCCESS_DELETED, 204);
    emptyResponseCodeMap.put (SUCCESS_ENTITY_VALID, 304);
    emptyResponseCodeMap.put (SUCCESS_CHANGED, 204);
    emptyResponseCodeMap.put (SUCCESS_CONTENT, 500);
    emptyResponseCodeMap.put (PRECONDITION_FAILED, 412);
    emptyResponseCodeMap.put (RESOURCE_NOT_FOUND, 404);
    emptyResponseCodeMap.put (SERVER_PROCESSING_ERROR, 500);
    emptyResponseCodeMap.put (CONTENT_NOT_ACCEPTABLE, 406);
    emptyResponseCodeMap.put (CONTENT_NOT_SUPPORTED, 415);
    emptyResponseCodeMap.put (ACTION_NOT_AUTHORIZED, 401);
    emptyResponseCodeMap.put (BAD_REQUEST, 400);
    emptyResponseCodeMap.put (METHOD_NOT_ALLOWED, 400);
  }
  
  
  /* Returns the response code to be used for the response message.
   */
  ResponseMessage.ResponseCode getResponseCode () {
    return responseCode;
  }
  
  /* Returns the HTTP status code to be used for a response with a message body. */
  int getHttpContentResponseCode () {
    // Unboxes the map entry, so a null response code or one missing from the table throws
    // NullPointerException.
    return contentResponseCodeMap.get (responseCode);
  }
  
  /* Returns the HTTP status code to be used for a response without a message body. */
  int getHttpEmptyResponseCode () {
    // Unboxes the map entry, so a null response code or one missing from the table throws
    // NullPointerException.
    return emptyResponseCodeMap.get (responseCode);
  }
  
  /* Returns the IANA type to be used for the content descriptor.
   */
  String getContentIanaType () {
    // With no descriptor no content type is produced at all.
    if (contentDescriptor == null) {
      return null;
    } else {
      StringBuilder builder = new StringBuilder ();
      // The descriptor's content type must be non-null. Parameters follow with ';' and no space,
      // for example "text/plain;charset=utf-8".
      builder.append (contentDescriptor.getContentType().getMediaType ());
      if (contentDescriptor.getContentParameters () != null) {
        for (String param : contentDescriptor.getContentParameters ()) {
          builder.append (";");
          builder.append (param);
        }
      }
      return builder.toString ();
    }
  }
  
  /* Returns the message payload data to be used for the response message.
   */
  byte[] getPayloadData () {
    return payloadData;
  }
  
  
  /* Returns a string representation of the entity tag in the format required
   * for HTTP ETAG header fields.
   */
  String getEntityTag () {
    if (entityTag == null) {
      return null;
    } else {
      StringBuilder builder = new StringBuilder ();
      builder.append ("\"");
      // Standard Base64 is rewritten with '-' for '+' and '_' for '/', while '=' padding is kept.
      // For example, bytes 0xFB 0xFF give "+/8=", which becomes "-_8=" and is then quoted as
      // "\"-_8=\"".
      builder.append (DatatypeConverter.printBase64Binary (entityTag)
          .replace ('/', '_').replace ('+', '-'));
      builder.append ("\"");
      return builder.toString ();
    }
  }
  
  
  /* Returns the expiry time in string format as required for the HTTP date
   * header fields.
   */
  String getExpiryTime () {
    if (maxAge == null) {
      return null;
    } else {
      SimpleDateFormat format;
      Calendar calendar;
      
      // A negative max age selects DEFAULT_MAX_AGE (60 s), and zero expires at the current time.
      // The sum is long arithmetic, so 120 gives now + 120000 ms.
      long expires = System.currentTimeMillis() + (1000 *
              ((maxAge < 0) ? DEFAULT_MAX_AGE : maxAge));
      calendar = Calendar.getInstance();
      calendar.setTimeInMillis (expires);
      // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The UK
      // locale gives English day and month names, and the GMT zone makes the output read like
      // "EEE, dd MMM yyyy HH:mm:ss GMT", as HTTP date headers expect.
      format = new SimpleDateFormat(
          "EEE, dd MMM yyyy HH:mm:ss z", Locale.UK);
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      return format.format(calendar.getTime());
    }
  }
  
  
  /* Returns the resource handler associated with the response message.
   */
  ResourceHandler getResourceHandler () {
    return resourceHandler;
  }
  
  
  // Implementation details ...............................................
  
  
  /*
   * (non-Javadoc)
   * @see com.evdador.iot.server.ResponseMessage#setResponseCode
   * (com.evdador.iot.server.ResponseMessage.ResponseCode)
   */
  @Override
  public ResponseMessage setResponseCode (ResponseCode code) {
    responseCode = code;
    return this;
  }

  /*
   * (non-Javadoc)
   * @see com.evdador.iot.server.ResponseMessage#setContentDescriptor(
   * com.evdador.iot.server.ContentDescriptor)
   */
  @Override
  public ResponseMessage setContentDescriptor (ContentDescriptor descriptor) {
    contentDescriptor = descriptor;
    return this;
  }

  /*
   * (non-Javadoc)
   * @see com.evdador.iot.server.ResponseMessage#setPayloadData
   * (byte[])
   */
  @Override
  public ResponseMessage setPayloadData (byte[] data) {
    // A copy is stored, so later changes to the caller's array do not alter the response. Null
    // clears the payload.
    payloadData = (data == null) ? null : data.clone();
    return this;
  }

  /*
   * (non-Javadoc)
   * @see com.evdador.iot.server.ResponseMessage#setEntityTag
   * (byte[])
   */
  @Override
  public ResponseMessage setEntityTag (byte[] tag) {
    // A copy is stored, so later changes to the caller's array do not alter the tag. Null removes
    // the ETag.
    entityTag = (tag == null) ? null : tag.clone();
    return this;
  }

  /*
   * (non-Javadoc)
   * @see com.evdador.iot.server.ResponseMessage#setMaxAge(java.lang.Long)
   */
  @Override
  public ResponseMessage setMaxAge (Long maxAge) {
    // Null means no expiry header, and any negative value means the default age.
    this.maxAge = maxAge;
    return this;
  }
  
  /*
   * (non-Javadoc)
   * @see com.evdador.iot.server.ResponseMessage#setResourceHandler(
   * com.evdador.iot.server.ResourceHandler)
   */
  @Override
  public ResponseMessage setResourceHandler (ResourceHandler handler) {
    resourceHandler = handler;
    return this;
  }
  
}

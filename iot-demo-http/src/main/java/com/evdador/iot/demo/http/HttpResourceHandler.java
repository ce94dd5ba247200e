package com.evdador.iot.demo.http;

import com.evdador.cbor.CborBaseService;
import com.evdador.cbor.DataItem;
import com.evdador.cbor.UserDataType;
import com.evdador.iot.server.ContentDescriptor;
import com.evdador.iot.server.ProtocolContext;
import com.evdador.iot.server.RequestMessage;
import com.evdador.iot.server.ResourceHandler;
import com.evdador.iot.server.ResponseMessage;
import com.evdador.reaction.Deferrable;
import com.evdador.reaction.Deferred;
import com.evdador.reaction.Reactor;
import com.evdador.stash.StashService;
import com.evdador.stash.StashTimeSeriesEntry;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* ************************************************************************** */
/**
 * Implements a simple resource handler for the HTTP server. This interfaces with
 * the STASH time series cache to provide access to the current and historical
 * values for a single resource.
 */

final class HttpResourceHandler
        implements ResourceHandler {

    // Defines JSON pretty print configuration.
    private static final boolean JSON_PRETTY_PRINT = true;

    // Defines the stash naming prefix.
    private static final String STASH_NAME_PREFIX = "CBOR encoded stash data for : ";

    // Defines the CBOR map key name for the timestamp data item.
    private static final String TIMESTAMP_LABEL = "time";

    // Defines the supported sample window query parameter.
    private static final Pattern SAMPLE_WINDOW_QUERY_PATTERN =
            Pattern.compile("window=(\\d+)");

    // Defines the sample window start time query parameter. Negative values
    // are relative to the current time.
    private static final Pattern SAMPLE_START_QUERY_PATTERN =
            Pattern.compile("start=(-?\\d+)");

    // Defines the default sample window query parameter.
    private static final int DEFAULT_SAMPLE_WINDOW = 3600;

    // Defines the CBOR encoded indefinite length array start and end codes.
    private static final int CBOR_INDEFINITE_ARRAY_START_CODE = 0x9F;
    /**
     * These are the standard CBOR initial bytes for an indefinite-length array and its terminating
     * break. They let already-encoded data points be wrapped without knowing their count.
     */
    private static final int CBOR_INDEFINITE_ARRAY_END_CODE = 0xFF;

    // Defines the random number generator for generating entity tag values.
    private static final Random RANDOM = new Random();

    // Defines the resource types for the different leaf resources.
    private static enum LeafResourceType {
        /**
         * UNKNOWN marks paths this handler does not serve; restGet and restPost return null for
         * them.
         */
        CURRENT, HISTORICAL, UNKNOWN
    }

    // Internal context references.
    private final Reactor reactor;
    private final StashService stashService;
    private final CborBaseService cborBaseService;

    // Stash time series entry for the current device.
    private StashTimeSeriesEntry<byte[]> stashTimeSeriesEntry;

    // Resource object root path which needs to match local resources.
    private String[] resourceRootPath;

    // Currently assigned entity tag.
    private byte[] currentEntityTag;

    /* ********************************************************************** */
    /**
     * Class constructor. Saves local references to the supplied reactor, stash
     * service and CBOR service objects and carries out basic resource handler
     * initialization.
     *
     * @param reactor Specifies the reactor instance for the HTTP server.
     * @param stashService Specifies the stash service instance for the HTTP
     * server.
     * @param cborBaseService Specifies the CBOR service instance for the HTTP
     * server.
     */

    HttpResourceHandler(Reactor reactor, StashService stashService,
            CborBaseService cborBaseService) {

        // Cache the internal context references.
        this.reactor = reactor;
        this.stashService = stashService;
        this.cborBaseService = cborBaseService;

    }

    /* ********************************************************************** */
    /**
     * Carries out final resource handler setup. This will retrieve the existing
     * stash cache entry for the resource if there is one, and it will register
     * a new entry for the resource if there isn't one.
     *
     * @param stashId Specifies the stash ID tag to be assigned to this
     * resource.
     * @throws Exception Thrown if an error occurs while setting up the resource
     * handler.
     */

    synchronized void setup(String stashId)
            throws Exception {

        // Look for a pre-existing stash time series entry ID.
        if (stashService.hasStashId(stashId)) {
            // An existing entry is reused with its stored history. Otherwise the entry is seeded
            // with a CBOR map whose only key is the timestamp, set to zero.
            stashTimeSeriesEntry = stashService.getStashTimeSeriesEntry(stashId,
                    byte[].class);
        } else {
            // Create the initial entry in the time series cache which will be
            // used when the resource handler is initialized. This uses a named 
            // map with a 64-bit integer timestamp value.
            DataItem cborDataItem = cborBaseService.newNamedMapItem(null, false);
            Map<String, DataItem> cborMapData = cborDataItem.getData();
            cborMapData.put(TIMESTAMP_LABEL,
                    cborBaseService.newIntegerItem(0L, null));
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            cborBaseService.encodeCbor(cborDataItem,
                    new DataOutputStream(outputStream));
            stashTimeSeriesEntry = stashService
                    .registerStashTimeSeriesId(stashId,
                            STASH_NAME_PREFIX + stashId, outputStream.toByteArray(),
                            0, 0).defer();
        }

        // Generate an initial entity tag value for the current resource value.
        currentEntityTag = generateEntityTag();

    }

    /* ********************************************************************** */
    /* ********************************************************************** */
    /*
     * Interface methods for class ResourceHandler. These should not be called
     * from outside the resource subsystem but are defined as public to satisfy
     * the interface definition.
     */
    /* ********************************************************************** */
    /* ********************************************************************** */
    /* ********************************************************************** */
    /**
     * Sets the resource object root path which needs to match local resources.
     * This is used for locating sub-resources during incoming URI processing.
     *
     * @param resourceRootPath Specifies the path to the top level resource
     * directory.
     */

    @Override
    public synchronized void setResourceMatchingPath(String[] resourceRootPath) {
        // Both the setter and getter copy the array, so callers never share it with the handler.
        this.resourceRootPath = (resourceRootPath == null) ? null : resourceRootPath.clone();
    }

    /* ********************************************************************** */
    /**
     * Gets the resource object root path which needs to be matched by
     * sub-resources. This is used for locating sub-resources during incoming URI
     * processing.
     *
     * @return Returns the path to the top level resource directory.
     */
    @Override
    public synchronized String[] getResourceMatchingPath() {
        return (resourceRootPath == null) ? null : resourceRootPath.clone();
    }

    /* ********************************************************************** */
    /**
     * Tests this resource handler to see if it provides the specified resource
     * URI path.
     *
     * @param uriPath Specifies the resource URI path.
     * @return Returns true if the resource URI path is provided.
     */

    @Override
    public synchronized boolean hasResourcePath(String[] uriPath) {
        return getLeafResourceType(uriPath) != LeafResourceType.UNKNOWN;
    }

    /* ********************************************************************** */
    /**
     * Gets the entity tag of the current resource value for the specified
     * resource URI path.
     *
     * @param uriPath Specifies the resource URI path.
     * @return Returns the entity tag for the current resource value if it
     * exists, otherwise null.
     */

    @Override
    public synchronized byte[] getEntityTag(String[] uriPath) {
        // Only the current-value leaf carries an entity tag; history responses get null. The tag
        // is copied so callers cannot change the stored value.
        return (getLeafResourceType(uriPath) == LeafResourceType.CURRENT) ?
                currentEntityTag.clone() : null;
    }

    /* ********************************************************************** */
    /**
     * Indicates whether the local resource is a leaf node. Returns false since
     * this resource handler provides the current value and history
     * sub-resources below its root path.
     *
     * @return Returns false, as the resource is not a leaf node.
     */
    @Override
    public boolean isLeafNode() {
        return false;
    }

    /* ********************************************************************** */
    /**
     * Invoked when a REST GET operation is performed on the resource. Note that
     * the operation can be dispatched to multiple different callback handlers,
     * depending on the requested leaf nodes and content formats.
     *
     * @param requestMessage Specifies the request message which encapsulates
     * the GET operation.
     * @param respContentDescr Specifies the requested response content type.
     * @return Returns the response message or a promise of a future response
     * message.
     */

    @Override
    public synchronized Deferred<ResponseMessage> restGet(
            RequestMessage requestMessage,
            ContentDescriptor respContentDescr) {

        // Distribute method call on leaf nodes.
        switch (getLeafResourceType(requestMessage.getUriPath())) {
            // Unknown paths return null here rather than an error response.
            case CURRENT:
                return restGetCurrent(requestMessage, respContentDescr);
            case HISTORICAL:
                return restGetHistory(requestMessage, respContentDescr);
            default:
                return null;
        }
    }

    /* ********************************************************************** */
    /**
     * REST PUT method handler.
     *
     * @param requestMessage Specifies the request message which encapsulates
     * the PUT operation.
     * @return Returns the response message or a promise of a future response
     * message.
     */

    @Override
    public Deferred<ResponseMessage> restPut(
            RequestMessage requestMessage) {
        // Currently not implemented.
        return null;
    }

    /* ********************************************************************** */
    /**
     * Invoked when a REST POST operation is performed on the resource. For this
     * particular application, it is used to post new time series data values to
     * the resource, with the resulting current value and history obtained by
     * using GET operations.
     *
     * @param requestMessage Specifies the request message which encapsulates
     * the POST operation.
     * @return Returns the response message or a promise of a future response
     * message.
     */

    @Override
    public synchronized Deferred<ResponseMessage> restPost(
            RequestMessage requestMessage) {
        ProtocolContext protocolContext = requestMessage.getProtocolContext();
        Long dataTimestamp;
        byte[] dataValue;

        // Process possible incoming message types.
        DataItem incomingDataItem;

        // Return null if the resource request refers to an unknown node or to
        // a historical node.
        if (getLeafResourceType(requestMessage.getUriPath()) !=
                LeafResourceType.CURRENT) {
            // POST is accepted only on the current-value leaf; posting to history returns null.
            return null;
        }

        // Process the incoming message according to the content type.
        try {
            // The request content type selects the decoder; any type other than JSON or CBOR gets
            // a CONTENT_NOT_SUPPORTED response.
            if (requestMessage.getContentDescriptor().getContentType() ==
                    ContentDescriptor.ContentType.APP_JSON) {
                InputStreamReader jsonReader =
                        new InputStreamReader(
                                new ByteArrayInputStream(requestMessage.getPayloadData()));
                incomingDataItem = cborBaseService.decodeJson(jsonReader);
            } else if (requestMessage.getContentDescriptor().getContentType() ==
                    ContentDescriptor.ContentType.APP_CBOR) {
                DataInputStream dataInput =
                        new DataInputStream(
                                new ByteArrayInputStream(requestMessage.getPayloadData()));
                incomingDataItem = cborBaseService.decodeCbor(dataInput);
            } else {
                return sendErrorResponse(protocolContext,
                        ResponseMessage.ResponseCode.CONTENT_NOT_SUPPORTED,
                        "POST Operations only support standard JSON or CBOR payload data.");
            }
        } catch (IOException e) {
            // Read failures become a failed deferred, not an error response message.
            return reactor.failDeferred(e);
        }

        // Return an error response if the message has malformed payload data.
        if (incomingDataItem.getDecodeStatus().isFailure()) {
            // Decode status is checked before the data type, since a failed decode cannot be
            // trusted to carry a usable type.
            return sendErrorResponse(protocolContext,
                    ResponseMessage.ResponseCode.BAD_REQUEST,
                    "Malformed payload data.");
        }

        // Return an error response if the incoming data is not a CBOR named map.
        if ((incomingDataItem.getDataType() != UserDataType.NAMED_MAP) && (incomingDataItem.getDataType() != UserDataType.EMPTY_MAP)) {
            // EMPTY_MAP is also accepted, so an empty map is stored with only the added timestamp.
            return sendErrorResponse(protocolContext,
                    ResponseMessage.ResponseCode.BAD_REQUEST,
                    "Payload data must consist of a named map.");
        }

        // Check for any provided time stamp data item.
        @SuppressWarnings("unchecked") Map<String, DataItem> incomingDataMap =
                (Map<String, DataItem>) incomingDataItem.castData();
        DataItem timestampDataItem = incomingDataMap.get(TIMESTAMP_LABEL);
        try {
            if (timestampDataItem != null) {

                // Return an error response if the timestamp is not a numeric value.
                if (timestampDataItem.getDataType() != UserDataType.INTEGER) {
                    return sendErrorResponse(protocolContext,
                            ResponseMessage.ResponseCode.BAD_REQUEST,
                            "Malformed timestamp data.");
                }

                // Use the supplied timestamp and data content.
                dataTimestamp = timestampDataItem.getData();
                // When the client supplies the time key, the payload is stored re-encoded with
                // that value unchanged. History queries work in epoch milliseconds, so supplied
                // timestamps must use the same unit to fall inside a query window.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                cborBaseService.encodeCbor(incomingDataItem,
                        new DataOutputStream(outputStream));
                dataValue = outputStream.toByteArray();
            } else {

                // Otherwise create a new named map containing the incoming data
                // together with an additional timestamp field. This adds it at
                // the top level, rather than in a nested map.
                DataItem cborDataItem = cborBaseService.newNamedMapItem(null, false);
                @SuppressWarnings("unchecked")
                Map<String, DataItem> cborMapData =
                        (Map<String, DataItem>) cborDataItem.castData();
                // This branch runs only when the time key is absent, so the copied fields never
                // clash with the added timestamp. The timestamp is epoch milliseconds, the unit
                // restGetHistory queries in.
                cborMapData.putAll(incomingDataMap);
                dataTimestamp = System.currentTimeMillis();
                cborMapData.put(TIMESTAMP_LABEL,
                        cborBaseService.newIntegerItem(dataTimestamp, null));
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                cborBaseService.encodeCbor(cborDataItem,
                        new DataOutputStream(outputStream));
                dataValue = outputStream.toByteArray();
            }
        } catch (IOException e) {
            return reactor.failDeferred(e);
        }

        // Generate a new value for the entity tag.
        currentEntityTag = generateEntityTag();

        // Update the time series data for the resource and return a promise
        // for a future response to the POST operation.
        return stashTimeSeriesEntry.setDataPointValue(dataTimestamp, dataValue)
                .addDeferrable(new DataPointWriteCallbackHandler(protocolContext));
    }

    /* ********************************************************************** */
    /**
     * REST DELETE method handler.
     *
     * @param requestMessage Specifies the request message which encapsulates
     * the DELETE operation.
     * @return Returns the response message or a promise of a future response
     * message.
     */

    @Override
    public Deferred<ResponseMessage> restDelete(
            RequestMessage requestMessage) {
        // Currently not implemented.
        return null;
    }

    /* ********************************************************************** */
    /**
     * Validates the content type field associated with the operation on the
     * resource. Both leaf resources accept CBOR and JSON content types.
     *
     * @param uriPath Specifies the resource URI path.
     * @param requestContentDescr Specifies the content descriptor for the
     * resource operation.
     * @return Returns true if the content descriptor is valid for the specified
     * resource.
     */

    @Override
    public synchronized boolean isValidContentType(String[] uriPath,
            ContentDescriptor requestContentDescr) {

        // Distribute method call on leaf nodes.
        switch (getLeafResourceType(uriPath)) {

            // Allow both CBOR and JSON content types for the current value.
            case CURRENT:
                // Both leaves accept the same two content types; every other path is rejected.
                return (requestContentDescr.getContentType() == ContentDescriptor.ContentType.APP_CBOR)
                        || (requestContentDescr.getContentType() == ContentDescriptor.ContentType.APP_JSON);

            // Allow both CBOR and JSON content types for the historical values.
            case HISTORICAL:
                return (requestContentDescr.getContentType() == ContentDescriptor.ContentType.APP_CBOR)
                        || (requestContentDescr.getContentType() == ContentDescriptor.ContentType.APP_JSON);

            default:
                return false;
        }
    }

    /* ********************************************************************** */
    /**
     * Gets the maximum age of the resource representation (for the Max-Age
     * header option).
     *
     * @return Returns null, since there is no defined maximum age.
     */

    @Override
    public Long getMaxAge() {
        return null;
    }

    /* ********************************************************************** */
    /* ********************************************************************** */
    /*
     * Internal helper functions for the resource handler.
     */
    /* ********************************************************************** */
    /* ********************************************************************** */
    /* ********************************************************************** */
    /**
     * Helper function used to lookup the leaf resource type and indicate
     * whether it is a resource type that this handler is able to support.
     *
     * @param uriPath Specifies the resource URI path.
     * @return Returns the corresponding leaf resource type.
     */

    private LeafResourceType getLeafResourceType(String[] uriPath) {

        // Return invalid type code if the URI path does not match the resource
        // root path components.
        if (uriPath.length != resourceRootPath.length + 1) {
            // The URI must be exactly the root path plus one leaf segment. For example, root
            // ["sensors", "temp"] matches ["sensors", "temp", "current"] but not ["sensors",
            // "temp"]. resourceRootPath must be set before any request, or this length test throws
            // NullPointerException.
            return LeafResourceType.UNKNOWN;
        }
        // Each root segment must match exactly, with case-sensitive String.equals.
        for (int index = 0; index < resourceRootPath.length; ++index) {
            if (!(resourceRootPath[index].equals(uriPath[index]))) {
                return LeafResourceType.UNKNOWN;
            }
        }

        // Match the supported leaf resource names.
        switch (uriPath[uriPath.length - 1]) {
            // Leaf names are matched case-sensitively; any other final segment yields UNKNOWN.
            case "current":
                return LeafResourceType.CURRENT;
            case "history":
                return LeafResourceType.HISTORICAL;
            default:
                return LeafResourceType.UNKNOWN;
        }
    }

    /* ********************************************************************** */
    /**
     * Helper function which generates an error response message.
     *
     * @param protocolContext Specifies the protocol context for the request.
     * @param responseCode Specifies the desired response code.
     * @param responseString Specifies the body of the error message.
     * @return Returns the response message or a promise of a future response
     * message.
     */

    private Deferred<ResponseMessage> sendErrorResponse(
            ProtocolContext protocolContext, ResponseMessage.ResponseCode responseCode, String responseString) {
        try {
            // Any failure while building the message, including the checked encoding exception
            // from getBytes, becomes a failed deferred. The error body is plain UTF-8 text with no
            // content descriptor set.
            ResponseMessage responseMessage = protocolContext.createResponse();
            responseMessage.setResourceHandler(this).setResponseCode(responseCode);
            if (responseString != null) {
                responseMessage.setPayloadData(responseString.getBytes("UTF-8"));
            }
            return reactor.callDeferred(responseMessage);
        } catch (Exception e) {
            return reactor.failDeferred(e);
        }
    }

    /* ********************************************************************** */
    /**
     * Helper function which handles the processing of requests to retrieve the
     * current value of the resource time series data.
     *
     * @param requestMessage Specifies the request message which encapsulates
     * the GET operation.
     * @param respContentDescr Specifies the requested response content type
     * descriptor.
     * @return Returns the response message or a promise of a future response
     * message.
     */

    private Deferred<ResponseMessage> restGetCurrent(
            RequestMessage requestMessage, ContentDescriptor respContentDescr) {

        // Invoke the stash time series entry interface to get the current data 
        // point value. The callback will pack it into a suitable response format.
        Deferred<byte[]> deferredStashResponse =
                stashTimeSeriesEntry.getCurrentValue();
        // A null descriptor or any type other than CBOR falls back to JSON output.
        if ((respContentDescr != null) &&
                (respContentDescr.getContentType() == ContentDescriptor.ContentType.APP_CBOR)) {
            return deferredStashResponse.addDeferrable(
                    new CurrentValueReadCborCallbackHandler(requestMessage.getProtocolContext()));
        }
        return deferredStashResponse.addDeferrable(
                new CurrentValueReadJsonCallbackHandler(requestMessage.getProtocolContext()));
    }

    /* ********************************************************************** */
    /**
     * Helper function which handles the processing of requests to retrieve
     * historical values for the resource time series data.
     *
     * @param requestMessage Specifies the request message which encapsulates
     * the GET operation.
     * @param respContentDescr Specifies the requested response content type
     * descriptor.
     * @return Returns the response message or a promise of a future response
     * message.
     */

    private Deferred<ResponseMessage> restGetHistory(
            RequestMessage requestMessage, ContentDescriptor respContentDescr) {

        // Look for sample window query parameters.
        long sampleWindow = DEFAULT_SAMPLE_WINDOW * 1000L;
        // This zero is always overwritten below, in both the query and no-query branches.
        long queryStartTime = 0;
        try {
            String[] queryParams = requestMessage.getQueryTerms();
            if (queryParams != null) {
                for (String queryTerm : queryParams) {
                    Matcher match = SAMPLE_WINDOW_QUERY_PATTERN.matcher(queryTerm);
                    if (match.matches()) {
                        // The window is given in seconds and converted to milliseconds, and the
                        // first matching term wins; window=60 gives 60000 ms. The pattern allows
                        // no sign, so window=0 is the only way to reach the sampleWindow <= 0
                        // rejection. Digits beyond the long range throw NumberFormatException,
                        // which becomes BAD_REQUEST.
                        sampleWindow = 1000L * Long.parseLong(match.group(1));
                        break;
                    }
                }

                // Default query start time is the current epoch time less the sample
                // window time period.
                queryStartTime = System.currentTimeMillis() - sampleWindow;
                for (String queryTerm : queryParams) {
                    Matcher match = SAMPLE_START_QUERY_PATTERN.matcher(queryTerm);
                    if (match.matches()) {
                        // A positive start is absolute epoch seconds. A negative start is relative
                        // to now; start=-600 gives now minus 600000 ms. The first matching term
                        // wins.
                        queryStartTime = 1000L * Long.parseLong(match.group(1));
                        if (queryStartTime < 0L) {
                            queryStartTime = System.currentTimeMillis() + queryStartTime;
                        }
                        break;
                    }
                }
            } else {
                // Without query terms, the request covers the last DEFAULT_SAMPLE_WINDOW seconds:
                // now minus 3600000 ms.
                queryStartTime = System.currentTimeMillis() - sampleWindow;
            }
        } catch (NumberFormatException e) {

            // Return an error if the query parameters are wrong.
            return sendErrorResponse(requestMessage.getProtocolContext(),
                    ResponseMessage.ResponseCode.BAD_REQUEST,
                    "Invalid sample window parameters.");
        }

        // Verify that the sample window is sensible.
        if ((sampleWindow <= 0L) || (queryStartTime < 0L)) {
            // A relative start reaching before the epoch is rejected; an absolute start of 0 is
            // allowed.
            return sendErrorResponse(requestMessage.getProtocolContext(),
                    ResponseMessage.ResponseCode.BAD_REQUEST,
                    "Invalid sample window parameters.");
        }

        // Invoke the stash time series entry interface to get the current data 
        // point values over the specified historical period. The callback will
        // pack the retrieved data into a suitable response format. 
        Deferred<NavigableMap<Long, byte[]>> deferredStashResponse =
                stashTimeSeriesEntry.getDataPointSet(queryStartTime,
                        queryStartTime + sampleWindow);
        // As with the current value, a null or non-CBOR descriptor selects JSON output.
        if ((respContentDescr != null) &&
                (respContentDescr.getContentType() == ContentDescriptor.ContentType.APP_CBOR)) {
            return deferredStashResponse.addDeferrable(
                    new HistoricalValuesReadCborCallbackHandler(
                            requestMessage.getProtocolContext()));
        }
        return deferredStashResponse.addDeferrable(
                new HistoricalValuesReadJsonCallbackHandler(
                        requestMessage.getProtocolContext()));
    }

    /* ********************************************************************** */
    /**
     * Utility function which generates a different entity tag value whenever it
     * is called. Note that when using pseudo random values there is an
     * infinitesimal chance that two concurrent accesses will return the same
     * value, but this is acceptable for this application.
     *
     * @return Returns a newly allocated entity tag value.
     */

    private byte[] generateEntityTag() {
        // Only the low 32 bits of the clock are used. Time bytes go to even indexes and random
        // bytes to odd ones, least significant first. Timestamp 0x11223344 with random 0xAABBCCDD
        // gives 44 DD 33 CC 22 BB 11 AA. Four 8-bit shifts consume exactly 32 bits, so sign
        // extension from the arithmetic shift never reaches a stored byte.
        int timestamp = (int) System.currentTimeMillis();
        int random = RANDOM.nextInt();
        byte[] entityTagBytes = new byte[8];
        for (int count = 0; count < 8; count += 2) {
            entityTagBytes[count] = (byte) timestamp;
            entityTagBytes[count + 1] = (byte) random;
            timestamp >>= 8;
            random >>= 8;
        }
        return entityTagBytes;
    }

    /* ********************************************************************** */
    /* ********************************************************************** */
    /*
     * Internal support classes for the resource handler implementation.
     */
    /* ********************************************************************** */
    /* ********************************************************************** */

    /* ********************************************************************** */
    /**
     * Handles the callback associated with a time series data write operation.
     * It responds with a confirmation message if everything is working as
     * expected.
     */

    private final class DataPointWriteCallbackHandler
            implements Deferrable<Boolean, ResponseMessage> {

        // Stores the protocol context associated with the request.
        private final ProtocolContext protocolContext;

        private DataPointWriteCallbackHandler(ProtocolContext protocolContext) {
            this.protocolContext = protocolContext;
        }

        /* ****************************************************************** */
        /**
         * Handler for the callback raised when the stash entry is updated. When
         * the write operation succeeds, it returns a code indicating that the
         * resource was changed and also updates the current entity tag value.
         *
         * @param deferredObj Specifies the deferred event object which issued
         * the callback.
         * @param normalResult Specifies the result object associated with a
         * normal callback completion.
         * @return Returns the response message or a promise of a future
         * response message.
         */
        @Override
        public ResponseMessage onCallback(Deferred<Boolean> deferredObj,
                Boolean normalResult) {

            // Generate a new value for the entity tag.
            synchronized (HttpResourceHandler.this) {
                // This callback may run after restPost has released the handler's monitor, so it
                // takes the monitor itself before replacing currentEntityTag. Java monitors are
                // reentrant, so this also works if the callback runs while restPost still holds
                // the lock.
                currentEntityTag = generateEntityTag();

                // Send a response indicating that the resource was changed.
                ResponseMessage responseMessage = protocolContext.createResponse();
                responseMessage.setResourceHandler(HttpResourceHandler.this).
                        setResponseCode(ResponseMessage.ResponseCode.SUCCESS_CHANGED);
                return responseMessage;
            }
        }

        /* ****************************************************************** */
        @Override
        public ResponseMessage onErrback(Deferred<Boolean> deferredObj,
                Exception errbackException)
                throws Exception {
            // Rethrowing passes the failure on unchanged to the next stage of the deferred chain.
            throw errbackException;
        }
    }

    /* ********************************************************************** */
    /**
     * Callback handler for reading the current value in JSON format.
     */

    private final class CurrentValueReadJsonCallbackHandler
            implements Deferrable<byte[], ResponseMessage> {

        // Stores the protocol context associated with the request.
        private final ProtocolContext protocolContext;

        private CurrentValueReadJsonCallbackHandler(
                ProtocolContext protocolContext) {
            this.protocolContext = protocolContext;
        }

        /* ****************************************************************** */
        /**
         * Handler for the callback raised when the resource current value is
         * retrieved.
         *
         * @param deferredObj Specifies the deferred event object which issued
         * the callback.
         * @param normalResult Specifies the result object associated with a
         * normal callback completion.
         * @return Returns the response message or a promise of a future
         * response message.
         */

        @Override
        public ResponseMessage onCallback(Deferred<byte[]> deferredObj,
                byte[] normalResult)
                throws IOException {

            // Decode the CBOR binary content and re-encode this to create the response.
            DataInputStream dataInput =
                    new DataInputStream(new ByteArrayInputStream(normalResult));
            // Stored values are always CBOR bytes, so JSON output requires a decode and re-encode
            // on every read.
            DataItem dataItem = cborBaseService.decodeCbor(dataInput);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            PrintWriter jsonWriter = new PrintWriter(
                    new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8")));
            cborBaseService.encodeJson(dataItem, jsonWriter, JSON_PRETTY_PRINT);

            // Send a response including the current entity tag value.
            ResponseMessage responseMessage = protocolContext.createResponse();
            // The JSON response carries the current entity tag, and its content type declares the
            // UTF-8 charset used by the writer.
            responseMessage.setContentDescriptor(new ContentDescriptor(ContentDescriptor.ContentType.APP_JSON,
                    new String[]{"charset=utf-8"})).setEntityTag(currentEntityTag).setPayloadData(
                    outputStream.toByteArray()).setResourceHandler(HttpResourceHandler.this).
                    setResponseCode(ResponseMessage.ResponseCode.SUCCESS_CONTENT);
            return responseMessage;
        }

        /* ****************************************************************** */
        @Override
        public ResponseMessage onErrback(Deferred<byte[]> deferredObj,
                Exception errbackException)
                throws Exception {
            throw errbackException;
        }
    }

    /* ********************************************************************** */
    /**
     * Callback handler for reading the current value in CBOR format.
     */

    private final class CurrentValueReadCborCallbackHandler
            implements Deferrable<byte[], ResponseMessage> {

        // Stores the protocol context associated with the request.
        private final ProtocolContext protocolContext;

        private CurrentValueReadCborCallbackHandler(
                ProtocolContext protocolContext) {
            this.protocolContext = protocolContext;
        }

        /* ****************************************************************** */
        /**
         * Handler for the callback raised when the resource current value is
         * retrieved.
         *
         * @param deferredObj Specifies the deferred event object which issued
         * the callback.
         * @param normalResult Specifies the result object associated with a
         * normal callback completion.
         * @return Returns the response message or a promise of a future
         * response message.
         */

        @Override
        public ResponseMessage onCallback(Deferred<byte[]> deferredObj,
                byte[] normalResult) {

            // Send a response including the current entity tag value.
            ResponseMessage responseMessage = protocolContext.createResponse();
            // The stored CBOR bytes are sent as they are, without decoding.
            responseMessage.setContentDescriptor(new ContentDescriptor(ContentDescriptor.ContentType.APP_CBOR,
                    null)).setEntityTag(currentEntityTag).setPayloadData(
                    normalResult).setResourceHandler(HttpResourceHandler.this).
                    setResponseCode(ResponseMessage.ResponseCode.SUCCESS_CONTENT);
            return responseMessage;
        }

        /* ****************************************************************** */
        @Override
        public ResponseMessage onErrback(Deferred<byte[]> deferredObj,
                Exception errbackException)
                throws Exception {
            throw errbackException;
        }
    }

    /* ********************************************************************** */
    /**
     * Callback handler for reading historical values in JSON format. Note that
     * it will return a zero length array if no data points are returned by the
     * database query.
     */

    private final class HistoricalValuesReadJsonCallbackHandler
            implements Deferrable<NavigableMap<Long, byte[]>, ResponseMessage> {

        // Stores the protocol context associated with the request.
        private final ProtocolContext protocolContext;

        private HistoricalValuesReadJsonCallbackHandler(
                ProtocolContext protocolContext) {
            this.protocolContext = protocolContext;
        }

        /* ****************************************************************** */
        /**
         * Handler for the callback raised when the historical values are
         * retrieved.
         *
         * @param deferredObj Specifies the deferred event object which issued
         * the callback.
         * @param normalResult Specifies the result object associated with a
         * normal callback completion.
         * @return Returns the response message or a promise of a future
         * response message.
         */

        @Override
        public ResponseMessage onCallback(
                Deferred<NavigableMap<Long, byte[]>> deferredObj,
                NavigableMap<Long, byte[]> normalResult) throws IOException {

            // Build an array CBOR data item representing the payload data for all the 
            // historical values.
            DataItem arrayDataItem = cborBaseService.newArrayItem(null, true);
            @SuppressWarnings("unchecked") List<DataItem> listData =
                    (List<DataItem>) arrayDataItem.castData();

            // Unpack the collection of data points so it can be appended to the array
            // for this operation.
            for (byte[] dataPoint : normalResult.values()) {
                DataInputStream dataInput =
                        new DataInputStream(new ByteArrayInputStream(dataPoint));
                listData.add(cborBaseService.decodeCbor(dataInput));
            }

            // Re-encode the array to JSON to create the response payload data.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            PrintWriter jsonWriter = new PrintWriter(
                    new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8")));
            cborBaseService.encodeJson(arrayDataItem, jsonWriter, JSON_PRETTY_PRINT);

            // Send a response containing the historical values.
            ResponseMessage responseMessage = protocolContext.createResponse();
            // History responses carry no entity tag, matching getEntityTag returning null for this
            // leaf.
            responseMessage.setContentDescriptor(new ContentDescriptor(ContentDescriptor.ContentType.APP_JSON,
                    new String[]{"charset=utf-8"})).setPayloadData(
                    outputStream.toByteArray()).setResourceHandler(HttpResourceHandler.this).
                    setResponseCode(ResponseMessage.ResponseCode.SUCCESS_CONTENT);
            return responseMessage;
        }

        /* ****************************************************************** */
        @Override
        public ResponseMessage onErrback(
                Deferred<NavigableMap<Long, byte[]>> deferredObj,
                Exception errbackException) throws Exception {
            throw errbackException;
        }
    }

    /* ********************************************************************** */
    /**
     * Callback handler for reading historical values in CBOR format. Note that
     * it will return a zero length array if no data points are returned by the
     * database query.
     */

    private final class HistoricalValuesReadCborCallbackHandler
            implements Deferrable<NavigableMap<Long, byte[]>, ResponseMessage> {

        // Stores the protocol context associated with the request.
        private final ProtocolContext protocolContext;

        private HistoricalValuesReadCborCallbackHandler(
                ProtocolContext protocolContext) {
            this.protocolContext = protocolContext;
        }

        /* ****************************************************************** */
        /**
         * Handler for the callback raised when the historical values are
         * retrieved.
         *
         * @param deferredObj Specifies the deferred event object which issued
         * the callback.
         * @param normalResult Specifies the result object associated with a
         * normal callback completion.
         * @return Returns the response message or a promise of a future
         * response message.
         */

        @Override
        public ResponseMessage onCallback(
                Deferred<NavigableMap<Long, byte[]>> deferredObj,
                NavigableMap<Long, byte[]> normalResult) throws IOException {

            // Construct the response payload data by wrapping all historical data points
            // with an indefinite length array encapsulation of CBOR encoded data.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Each stored value is written as-is, so each must be one complete CBOR data item for
            // the array to decode. An empty result yields just 9F FF, a zero-length array. Points
            // appear in ascending timestamp order.
            outputStream.write(CBOR_INDEFINITE_ARRAY_START_CODE);
            for (byte[] dataPoint : normalResult.values()) {
                outputStream.write(dataPoint);
            }
            outputStream.write(CBOR_INDEFINITE_ARRAY_END_CODE);

            // Send a response containing the historical values.
            ResponseMessage responseMessage = protocolContext.createResponse();
            responseMessage.setContentDescriptor(new ContentDescriptor(ContentDescriptor.ContentType.APP_CBOR,
                    null)).setPayloadData(
                    outputStream.toByteArray()).setResourceHandler(HttpResourceHandler.this).
                    setResponseCode(ResponseMessage.ResponseCode.SUCCESS_CONTENT);
            return responseMessage;
        }

        /* ****************************************************************** */
        @Override
        public ResponseMessage onErrback(
                Deferred<NavigableMap<Long, byte[]>> deferredObj,
                Exception errbackException) throws Exception {
            throw errbackException;
        }
    }
}

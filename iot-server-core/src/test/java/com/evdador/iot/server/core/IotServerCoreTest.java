/*
 * Exercises the server end to end. Each test starts a server on a stash file in a temporary
 * folder, attaches a TestProtocol and registers three handlers, then sends requests through the
 * protocol and checks the response codes and payloads. The tests cover handler selection,
 * discovery, method and content negotiation, access scopes, entity tag preconditions, and
 * reloading access scopes from the same stash file. createServer reassigns the protocol field, so
 * requests after a restart reach the new server.
 */
package com.evdador.iot.server.core;

import static com.evdador.iot.server.RequestMessage.RequestCode.DELETE;
import static com.evdador.iot.server.RequestMessage.RequestCode.GET;
import static com.evdador.iot.server.RequestMessage.RequestCode.POST;
import static com.evdador.iot.server.RequestMessage.RequestCode.PUT;
import static com.evdador.iot.server.ResponseMessage.ResponseCode.*;
import static org.junit.Assert.*;

import com.evdador.iot.server.AccessManager;
import com.evdador.iot.server.AccessManager.AccessFlags;
import com.evdador.iot.server.ContentDescriptor;
import com.evdador.iot.server.InvalidAuthorityException;
import com.evdador.iot.server.IotServer;
import com.evdador.reaction.Reactor;
import com.evdador.reaction.ReactorCore;
import com.evdador.stash.FileStashFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IotServerCoreTest
{
    private static final byte[] AUTHORITY = "authority".getBytes (StandardCharsets.UTF_8);
    private static final byte[] TOKEN = "token".getBytes (StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder ( );

    private final Reactor reactor = new ReactorCore ( );
    private IotServer iotServer;
    private TestProtocol protocol;
    private TestHandler parent;
    private TestHandler leaf;
    private TestHandler wildcard;

    @Before
    public void createServer ( )
        throws Exception
    {
        iotServer = createServer (new File (folder.getRoot ( ), "test.stash"));
        parent = new TestHandler (reactor, "parent", false);
        leaf = new TestHandler (reactor, "leaf", true);
        wildcard = new TestHandler (reactor, "wildcard", false);
        assertTrue (iotServer.addResourceHandler (new String[] {"a"}, parent));
        assertTrue (iotServer.addResourceHandler (new String[] {"a", "b"}, leaf));
        // The three handlers are a non-leaf parent, a leaf below it, and a handler whose second
        // segment is a pattern; together they check selection by prefix and by pattern.
        assertTrue (iotServer.addResourceHandler (new String[] {"w", "?[0-9]+"}, wildcard));
    }

    private IotServer createServer (File stashFile)
        throws Exception
    {
        // Each defer call waits for its deferred, so the stash, the server and the attached layer
        // are all ready before the helper returns.
        IotServer server = new IotServerFactoryCore (reactor)
            .createIotServer (new FileStashFactory (reactor).initStashService (stashFile.toURI ( ).toString ( )).defer ( ))
            .defer ( );
        protocol = new TestProtocol (reactor);
        server.attachProtocolLayer (protocol).defer ( );
        return server;
    }

    private static String text (byte[] bytes)
    {
        return new String (bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void discoveryListsTheResourceLinks ( )
        throws Exception
    {
        TestProtocol.Response response = protocol.request (GET, ".well-known", "core").send ( );
        assertEquals (SUCCESS_CONTENT, response.responseCode);
        assertEquals (ContentDescriptor.ContentType.APP_LINK_FORMAT, response.contentDescriptor.getContentType ( ));
        List<String> links = Arrays.asList (text (response.payloadData).split (","));
        // There are three links, one for each handler added in setup; the discovery handler itself
        // is not among them.
        assertEquals (3, links.size ( ));
        assertTrue (links.containsAll (Arrays.asList ("</a>", "</a/b>", "</w/?[0-9]+>")));

        // A link attribute query matches no link of these handlers.
        TestProtocol.Request query = protocol.request (GET, ".well-known", "core");
        query.queryTerms = new String[] {"rt=sensor"};
        // An empty body, not a missing one, is expected when no link matches.
        assertEquals (0, query.send ( ).payloadData.length);
    }

    @Test
    public void requestsReachTheSelectedHandler ( )
        throws Exception
    {
        assertSame (leaf, iotServer.getResourceHandler (new String[] {"a", "b"}));
        assertSame (parent, iotServer.getResourceHandler (new String[] {"a", "c"}));
        // A deeper path falls back to the nearest registered ancestor, here the non-leaf parent.
        assertSame (parent, iotServer.getResourceHandler (new String[] {"a", "b", "c"}));
        assertSame (wildcard, iotServer.getResourceHandler (new String[] {"w", "42", "x"}));
        // The pattern segment admits "42" but not "x", so {"w","x"} selects no handler at all.
        assertNull (iotServer.getResourceHandler (new String[] {"w", "x"}));
        assertEquals ("leaf", text (protocol.request (GET, "a", "b").send ( ).payloadData));
        assertEquals (RESOURCE_NOT_FOUND, protocol.request (GET, "x").send ( ).responseCode);
        // A request with no path segments finds no handler either.
        assertEquals (RESOURCE_NOT_FOUND, protocol.request (GET).send ( ).responseCode);

        // Removal takes the handler out of selection.
        assertTrue (iotServer.removeResourceHandler (new String[] {"a", "b"}));
        assertSame (parent, iotServer.getResourceHandler (new String[] {"a", "b"}));
    }

    @Test
    public void methodsTheHandlerDoesNotOfferAreNotAllowed ( )
        throws Exception
    {
        assertEquals (METHOD_NOT_ALLOWED, protocol.request (PUT, "a").send ( ).responseCode);
        assertEquals (METHOD_NOT_ALLOWED, protocol.request (DELETE, "a").send ( ).responseCode);
        assertEquals (METHOD_NOT_ALLOWED, protocol.request (POST, ".well-known", "core").send ( ).responseCode);
        // A GET on {"a","boom"} is expected to come back as a processing error rather than as a
        // failure escaping the server.
        assertEquals (SERVER_PROCESSING_ERROR, protocol.request (GET, "a", "boom").send ( ).responseCode);
    }

    @Test
    public void contentTypesAreNegotiated ( )
        throws Exception
    {
        TestProtocol.Request request = protocol.request (GET, ".well-known", "core");
        request.acceptableContentTypes =
            Collections.singletonList (new ContentDescriptor (ContentDescriptor.ContentType.APP_JSON, null));
        // Discovery is refused as not acceptable when the request accepts only JSON, and a POST
        // whose payload type the parent does not serve is refused as not supported.
        assertEquals (CONTENT_NOT_ACCEPTABLE, request.send ( ).responseCode);
        request = protocol.request (POST, "a");
        request.contentDescriptor = new ContentDescriptor (ContentDescriptor.ContentType.TEXT_PLAIN, null);
        assertEquals (CONTENT_NOT_SUPPORTED, request.send ( ).responseCode);
    }

    @Test
    public void accessScopesDecideOnTheMethodFlag ( )
        throws Exception
    {
        assertEquals (SUCCESS_CONTENT, protocol.request (GET, "a").send ( ).responseCode);
        AccessManager accessManager = iotServer.createAccessManager ("scope", AUTHORITY).defer ( );
        assertTrue (accessManager.addToAccessScope (AUTHORITY, parent));
        // Joining the scope closes the parent at once: the defaults are still empty, so a
        // tokenless GET lacks READ, while the leaf at {"a","b"}, which is outside the scope, still
        // answers.
        assertEquals (ACTION_NOT_AUTHORIZED, protocol.request (GET, "a").send ( ).responseCode);
        assertEquals (SUCCESS_CONTENT, protocol.request (GET, "a", "b").send ( ).responseCode);

        // The default flags serve requests without a known token.
        accessManager.setAccessPermissions (AUTHORITY, null, EnumSet.of (AccessFlags.READ)).defer ( );
        assertEquals (SUCCESS_CONTENT, protocol.request (GET, "a").send ( ).responseCode);
        assertEquals (ACTION_NOT_AUTHORIZED, protocol.request (POST, "a").send ( ).responseCode);

        // A known token's flags stand in for the defaults.
        accessManager.setAccessPermissions (AUTHORITY, TOKEN, EnumSet.of (AccessFlags.WRITE)).defer ( );
        TestProtocol.Request post = protocol.request (POST, "a");
        post.accessToken = TOKEN;
        assertEquals (SUCCESS_CHANGED, post.send ( ).responseCode);
        TestProtocol.Request get = protocol.request (GET, "a");
        get.accessToken = TOKEN;
        // The token's {WRITE} replaces the default {READ} rather than adding to it, so the same
        // token that may POST may not GET.
        assertEquals (ACTION_NOT_AUTHORIZED, get.send ( ).responseCode);

        // Only the scope's authority token changes it.
        try
        {
            accessManager.setAccessPermissions (TOKEN, TOKEN, EnumSet.allOf (AccessFlags.class));
            fail ("A token without authority changed the scope.");
        }
        catch (InvalidAuthorityException e)
        {
            // The failed change must leave the token's flags as they were.
            assertEquals (EnumSet.of (AccessFlags.WRITE), accessManager.getAccessPermissions (TOKEN));
        }
        try
        {
            // Creating a scope whose name already exists, with a token that lacks its authority,
            // is expected to throw rather than replace the scope.
            iotServer.createAccessManager ("scope", TOKEN);
            fail ("The scope was taken over with another authority token.");
        }
        catch (InvalidAuthorityException e)
        {
            // Expected.
        }

        // Leaving the scope opens the handler again.
        assertTrue (accessManager.removeFromAccessScope (AUTHORITY, parent));
        assertEquals (SUCCESS_CONTENT, protocol.request (GET, "a").send ( ).responseCode);
    }

    @Test
    public void preconditionsCompareTheEntityTag ( )
        throws Exception
    {
        TestProtocol.Request request = protocol.request (POST, "a");
        request.ifMatchTagList = Collections.singletonList (new byte[] {9});
        // An If-Match tag other than the current one fails before the handler runs; the matching
        // tag lets the POST through.
        assertEquals (PRECONDITION_FAILED, request.send ( ).responseCode);
        request = protocol.request (POST, "a");
        request.ifMatchTagList = Collections.singletonList (TestHandler.ENTITY_TAG);
        assertEquals (SUCCESS_CHANGED, request.send ( ).responseCode);

        request = protocol.request (GET, "a");
        request.ifNoneMatchTagList = Collections.singletonList (TestHandler.ENTITY_TAG);
        TestProtocol.Response response = request.send ( );
        assertEquals (SUCCESS_ENTITY_VALID, response.responseCode);
        assertArrayEquals (TestHandler.ENTITY_TAG, response.entityTag);
        request = protocol.request (GET, "a");
        request.ifNoneMatchTagList = Collections.singletonList (new byte[] {9});
        // A GET whose If-None-Match tag differs from the current one is served in full.
        assertEquals (SUCCESS_CONTENT, request.send ( ).responseCode);
        request = protocol.request (POST, "a");
        request.ifNoneMatchTagList = Collections.emptyList ( );
        // An empty If-None-Match list is the wildcard, so it fails any non-GET request on an
        // existing resource.
        assertEquals (PRECONDITION_FAILED, request.send ( ).responseCode);
    }

    @Test
    public void accessScopesComeBackFromTheStash ( )
        throws Exception
    {
        AccessManager accessManager = iotServer.createAccessManager ("scope", AUTHORITY).defer ( );
        accessManager.setAccessPermissions (AUTHORITY, null, EnumSet.of (AccessFlags.READ)).defer ( );
        accessManager.setAccessPermissions (AUTHORITY, TOKEN, EnumSet.of (AccessFlags.WRITE)).defer ( );
        accessManager.addToAccessScope (AUTHORITY, parent);
        iotServer.createAccessManager ("gone", AUTHORITY).defer ( );
        // A scope created and removed before the restart must not come back.
        iotServer.removeAccessManager ("gone", AUTHORITY).defer ( );

        // Restarting on the same stash file checks that flags, tokens and membership survive.
        // Membership is expected to follow the path, since a new handler object at {"a"} is
        // reported as being in the scope.
        IotServer restarted = createServer (new File (folder.getRoot ( ), "test.stash"));
        TestHandler handler = new TestHandler (reactor, "parent", false);
        restarted.addResourceHandler (new String[] {"a"}, handler);
        assertEquals (Collections.singletonList ("scope"), restarted.getAccessScopes ( ));
        assertEquals (Collections.singletonList ("scope"), restarted.getAccessScopes (handler));
        AccessManager restored = restarted.getAccessManager ("scope");
        assertEquals (EnumSet.of (AccessFlags.READ), restored.getAccessPermissions (null));
        assertEquals (EnumSet.of (AccessFlags.WRITE), restored.getAccessPermissions (TOKEN));
        // The authority token keeps every flag after reloading.
        assertEquals (EnumSet.allOf (AccessFlags.class), restored.getAccessPermissions (AUTHORITY));
        // Requests now go to the restarted server; the restored default {READ} lacks WRITE, so a
        // tokenless POST is refused.
        assertEquals (ACTION_NOT_AUTHORIZED, protocol.request (POST, "a").send ( ).responseCode);
    }
}

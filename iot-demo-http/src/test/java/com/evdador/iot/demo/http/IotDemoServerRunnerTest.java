/*
 * Runs the demo server end to end in one JVM and checks both its console and its HTTP side. The
 * test builds a reactor, a CBOR service and an HTTP client, then starts `IotDemoServerRunner` with
 * a command signal the test fires itself and a print stream over an in-memory buffer. Each console
 * command is checked by polling that buffer for expected text. HTTP requests are checked by status
 * code and body. The anonymous HTTP factory records every protocol layer it creates, so the test
 * can tear all of them down and start a second runner on the same stash file to see that
 * resources, scopes and data points persist.
 */
package com.evdador.iot.demo.http;

import static org.junit.Assert.*;

import com.evdador.cbor.CborBaseService;
import com.evdador.cbor.DataItem;
import com.evdador.cbor.JacksonCborService;
import com.evdador.cbor.UserDataType;
import com.evdador.iot.server.ProtocolLayer;
import com.evdador.iot.server.core.IotServerFactoryCore;
import com.evdador.iot.server.http.IotServerHttpFactory;
import com.evdador.iot.server.http.core.IotServerHttpFactoryCore;
import com.evdador.reaction.Deferred;
import com.evdador.reaction.Reactor;
import com.evdador.reaction.ReactorCore;
import com.evdador.reaction.Signal;
import com.evdador.stash.FileStashFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Runs the demo server as HttpDemoActivator sets it up, with a command signal
 * and a print stream of the test's own, and the server on port 8080.
 */
public class IotDemoServerRunnerTest {

    /**
     * Fixed port of the HTTP protocol layer the runner sets up; the client reaches it on
     * localhost.
     */
    private static final String BASE_URI = "http://localhost:8080";
    /**
     * The same string is used as a token argument to `access set` and as the Bearer value in the
     * Authorization header, so both must stay identical.
     */
    private static final String TOKEN = "dG9rZW4=";

    private final Reactor reactor = new ReactorCore();
    private final CborBaseService cborBaseService = new JacksonCborService();
    private final HttpClient client = HttpClient.newHttpClient();
    private final List<ProtocolLayer> protocolLayers = new ArrayList<>();
    /**
     * Delegates to the core HTTP factory but passes each result through `record`, so the test
     * learns every layer the runner opens without changing the runner.
     */
    private final IotServerHttpFactory httpFactory = new IotServerHttpFactory() {
        private final IotServerHttpFactory factory = new IotServerHttpFactoryCore(reactor);

        public Deferred<ProtocolLayer> createHttpProtocolLayer(InetSocketAddress address, int backlog) {
            return record(factory.createHttpProtocolLayer(address, backlog));
        }

        public Deferred<ProtocolLayer> createHttpsProtocolLayer(InetSocketAddress address, int backlog,
                String keyStoreFileName, String keyStorePassword, String keyPassword) {
            return record(factory.createHttpsProtocolLayer(address, backlog, keyStoreFileName,
                    keyStorePassword, keyPassword));
        }

        // Waits on `defer()` for the created layer and stores it, then hands back the same
        // deferred so the runner still receives its result. A failure is rethrown as
        // `IllegalStateException` to the runner's call.
        private Deferred<ProtocolLayer> record(Deferred<ProtocolLayer> deferred) {
            try {
                protocolLayers.add(deferred.defer());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return deferred;
        }
    };

    private Signal<ConsoleCommand> commandSignal;
    private ByteArrayOutputStream consoleOutput;

    /**
     * Each call makes a new signal and a new buffer, so after a restart `command()` matches only
     * the second runner's output. The print stream flushes automatically, so printed lines reach
     * the buffer without an explicit flush.
     */
    private void startRunner() throws Exception {
        commandSignal = reactor.newSignal();
        consoleOutput = new ByteArrayOutputStream();
        new IotDemoServerRunner().setup(reactor, new FileStashFactory(reactor), new IotServerFactoryCore(reactor),
                httpFactory, cborBaseService, commandSignal.makeRestricted(), new PrintStream(consoleOutput, true),
                null, null);
    }

    /** Enters a console command and waits until the console shows the text. */
    private void command(String commandLine, String expected) throws Exception {
        commandSignal.signal(new ConsoleCommand(commandLine));
        // Allows five seconds, polling every 20 ms; on timeout the assertion message carries the
        // whole console text.
        long deadline = System.currentTimeMillis() + 5000;
        // The whole buffer is searched each pass. A command whose expected text was already
        // printed earlier therefore passes at once, which is why every expected text in a run
        // differs from all earlier ones.
        while (!consoleOutput.toString(StandardCharsets.UTF_8).contains(expected)) {
            assertTrue("Console lacks '" + expected + "' after '" + commandLine + "':\n" + consoleOutput,
                    System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private HttpRequest.Builder get(String path) {
        return HttpRequest.newBuilder(URI.create(BASE_URI + path));
    }

    private HttpRequest.Builder post(String path, String contentType, byte[] body) {
        return get(path).header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofByteArray(body));
    }

    private int postJson(String path, String json) throws Exception {
        return send(post(path, "application/json", json.getBytes(StandardCharsets.UTF_8))).statusCode();
    }

    /**
     * Builds a CBOR named map with `temp` and, only when `time` is non-null, a `time` key. For
     * example, `cbor(21, null)` encodes a map with the single entry temp = 21.
     */
    private byte[] cbor(long temp, Long time) throws Exception {
        DataItem map = cborBaseService.newNamedMapItem(null, false);
        Map<String, DataItem> entries = map.getData();
        entries.put("temp", cborBaseService.newIntegerItem(temp, null));
        if (time != null) {
            entries.put("time", cborBaseService.newIntegerItem(time, null));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        cborBaseService.encodeCbor(map, new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    public void demoServesConsoleCommandsAndDataPointsAcrossARestart() throws Exception {
        // Removes any stash file left in the working directory, so the first runner starts with no
        // resources, scopes or points. The file is then kept for the second runner.
        new File(System.getProperty("user.dir"), "iot-server-demo.stash").delete();
        startRunner();

        // Resource commands.
        command("resource", "Resource command options:");
        command("resource add /sensor", "Added new resource handler : /sensor");
        command("resource add /open", "Added new resource handler : /open");
        command("resource add /sensor", "Resource path already configured : /sensor");
        command("resource add", "Invalid resource handler add parameters.");
        command("resource remove /nothing", "Resource path not present : /nothing");
        command("resource remove", "Invalid resource handler remove parameters.");
        command("resource include /sensor nope", "Access manager not present : nope");
        command("resource exclude /sensor", "Invalid resource handler scope update parameters.");
        command("resource frob", "Unsupported resource handler command : resource frob");

        // Access commands.
        command("access", "Access command options:");
        command("access add s1", "Added new access manager : s1");
        command("access add s1", "Access manager already configured : s1");
        command("access add", "Invalid access manager add parameters.");
        command("access add gone", "Added new access manager : gone");
        command("access remove gone", "Removed access manager : gone");
        command("access remove gone", "Access manager not present : gone");
        // Leading and repeated spaces between words must still parse as `access add spaced`.
        command(" access  add  spaced", "Added new access manager : spaced");
        command("resource include /sensor s1", "Resource handler /sensor included in access scope s1");
        command("resource include /nothing s1", "Resource handler not present : /nothing");
        command("resource include sensor s1", "Resource handler not present : sensor");
        command("access set s1 /default rw", "Updated access permissions for s1 : READ WRITE");
        command("access clear s1 /default w", "Updated access permissions for s1 : READ\n");
        // The flag letters d, m, c, w are reported in flag order as WRITE MODIFY CREATE DELETE,
        // not in the order typed.
        command("access set s1 " + TOKEN + " dmcw",
                "Updated access permissions for s1 : WRITE MODIFY CREATE DELETE");
        command("access set s1 /default", "Invalid access permission parameters.");
        command("access set nope /default r", "Access manager not present : nope");
        command("access frob", "Unsupported access command : access frob");
        command("access report", "    Token 'dG9rZW4=' : WRITE MODIFY CREATE DELETE");
        // Checked once, with no wait: `command()` has already seen the token line of the same
        // report, and this test takes the scope lines to be printed by then. In the report each
        // flag is followed by a space, hence "READ " before the newline.
        assertTrue(consoleOutput.toString(StandardCharsets.UTF_8).contains("  s1\n    Default access : READ \n"));
        command("resource report", "  /sensor\n    Access scopes : s1");

        // Data points in JSON and CBOR, with and without their own time.
        assertEquals(204, postJson("/open/current", "{\"temp\":20,\"time\":1000}"));
        assertEquals(204, send(post("/open/current", "application/cbor", cbor(19, 2000L))).statusCode());
        assertEquals(204, send(post("/open/current", "application/cbor", cbor(21, null))).statusCode());
        assertEquals(204, postJson("/open/current", "{\"temp\":22}"));
        HttpResponse<byte[]> current = send(get("/open/current"));
        assertEquals(200, current.statusCode());
        assertTrue(new String(current.body(), StandardCharsets.UTF_8).contains("\"temp\" : 22"));
        // Sending the ETag back in If-None-Match must give 304 when nothing has been posted since.
        String entityTag = current.headers().firstValue("ETag").get();
        assertEquals(304, send(get("/open/current").header("If-None-Match", entityTag)).statusCode());
        HttpResponse<byte[]> currentCbor = send(get("/open/current").header("Accept", "application/cbor"));
        DataItem item = cborBaseService.decodeCbor(new DataInputStream(new ByteArrayInputStream(currentCbor.body())));
        assertEquals(UserDataType.NAMED_MAP, item.getDataType());
        assertEquals(Long.valueOf(22), ((Map<String, DataItem>) item.getData()).get("temp").getData());

        // The history of a window, in JSON and CBOR.
        String history = new String(send(get("/open/history?window=10&start=0")).body(), StandardCharsets.UTF_8);
        assertTrue(history, history.contains("\"temp\" : 20") && history.contains("\"temp\" : 19"));
        assertFalse(history, history.contains("\"temp\" : 22"));
        byte[] historyCbor = send(get("/open/history?window=10&start=0").header("Accept", "application/cbor")).body();
        // In CBOR, 0x9F opens an array of indefinite length and 0xFF closes it, so the history is
        // streamed as such an array.
        assertEquals(0x9F, historyCbor[0] & 0xFF);
        assertEquals(0xFF, historyCbor[historyCbor.length - 1] & 0xFF);
        // A window of 0 is refused. So is a start of 99999999999999999999, which exceeds
        // Long.MAX_VALUE (9223372036854775807).
        assertEquals(400, send(get("/open/history?window=0")).statusCode());
        assertEquals(400, send(get("/open/history?start=99999999999999999999")).statusCode());

        // Refused payloads.
        assertEquals(415, send(post("/open/current", "text/plain", "x".getBytes(StandardCharsets.UTF_8))).statusCode());
        assertEquals(400, postJson("/open/current", "{\"temp\":"));
        assertEquals(400, postJson("/open/current", "[1, 2]"));
        assertEquals(400, postJson("/open/current", "{\"time\":\"noon\"}"));

        // The access scope needs the token's flag for a POST.
        assertEquals(200, send(get("/sensor/current")).statusCode());
        assertEquals(401, postJson("/sensor/current", "{\"temp\":5}"));
        assertEquals(204, send(post("/sensor/current", "application/json", "{\"temp\":5}".getBytes(StandardCharsets.UTF_8))
                .header("Authorization", "Bearer " + TOKEN)).statusCode());
        // A path under /sensor other than the ones the handler serves gives 404.
        assertEquals(404, send(get("/sensor/other")).statusCode());

        // A second runner on the same stash file finds everything again.
        for (ProtocolLayer protocolLayer : protocolLayers) {
            protocolLayer.teardown().defer();
        }
        protocolLayers.clear();
        startRunner();
        command("resource report", "  /sensor\n    Access scopes : s1");
        command("access report", "    Token 'dG9rZW4=' : WRITE MODIFY CREATE DELETE");
        assertTrue(new String(send(get("/open/current")).body(), StandardCharsets.UTF_8).contains("\"temp\" : 22"));
        // Still 401 after the restart, so the scope's cleared default permissions were restored
        // from the stash file.
        assertEquals(401, postJson("/sensor/current", "{\"temp\":6}"));
        for (ProtocolLayer protocolLayer : protocolLayers) {
            protocolLayer.teardown().defer();
        }
    }
}

/*
 * Starts the demo inside Apache Felix in two ways. The first test launches a separate JVM running
 * `felix.jar`, in a fresh work folder, configured from the module's `felix.properties` with the
 * demo jar auto-started. It polls the server until it answers, then checks the stash file and log
 * lines. The second test embeds Felix in this JVM and waits for the console window to show the
 * running banner. It then briefly registers a second CBOR service and closes the window, expecting
 * the framework to stop. Both tests read the demo jar path from the `demo.jar` system property.
 */
package com.evdador.iot.demo.http.osgi;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.JTextArea;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.main.AutoProcessor;
import org.apache.felix.main.Main;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.launch.Framework;

/**
 * Starts the demo as the README does, in Felix with the built bundles (it
 * needs a display for the console window), in a folder of its own, and sees
 * the server answer over HTTP.
 */
public class HttpDemoFelixIT {

	@Test
	public void demoStartsInFelixAndAnswersOverHttp() throws Exception {
		// The working directory is taken as the build's target folder, and its parent as the
		// module folder that holds `felix.properties`.
		File target = new File(System.getProperty("user.dir"));
		File module = target.getParentFile();
		// A new temporary folder per run becomes the process's working directory, so the stash
		// file, Felix cache and log never collide with earlier runs.
		File work = Files.createTempDirectory(target.toPath(), "felix-run").toFile();
		// Uses the `java` binary of the running JVM. Stderr is merged into `felix.log`, which the
		// assertions read afterwards.
		Process felix = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dfelix.config.properties=" + new File(module, "felix.properties").toURI(),
				"-Dfelix.auto.deploy.dir=" + new File(target, "felix/bundle"),
				"-Dfelix.auto.start.1=" + new File(System.getProperty("demo.jar")).toURI(),
				"-Dorg.osgi.framework.storage=" + new File(work, "cache"),
				"-jar", new File(target, "felix/felix.jar").getPath())
				.directory(work).redirectErrorStream(true).redirectOutput(new File(work, "felix.log")).start();
		try {
			HttpClient client = HttpClient.newHttpClient();
			HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:8080/.well-known/core")).build();
			long deadline = System.currentTimeMillis() + 60000;
			HttpResponse<String> response = null;
			// An IOException means nothing is listening yet, so it retries every 250 ms. The loop
			// fails after 60 s, or at once if the Felix process has exited.
			while (response == null) {
				assertTrue("No answer; see " + work + "/felix.log", System.currentTimeMillis() < deadline);
				assertTrue("Felix ended; see " + work + "/felix.log", felix.isAlive());
				try {
					response = client.send(request, HttpResponse.BodyHandlers.ofString());
				} catch (java.io.IOException e) {
					Thread.sleep(250);
				}
			}
			assertEquals(200, response.statusCode());
			// The stash file is expected in the work folder because the process was started with
			// that folder as its working directory.
			assertTrue(new File(work, "iot-server-demo.stash").isFile());
			String log = Files.readString(new File(work, "felix.log").toPath());
			assertTrue(log, log.contains("Setting up IoT HTTP demo server."));
			assertTrue(log, log.contains("Starting IoT server CoAP protocol service."));
		} finally {
			// Waiting after `destroy()` makes sure the process has ended, and the port is
			// released, before the next test.
			felix.destroy();
			felix.waitFor();
		}
	}

	@Test
	public void closingTheConsoleWindowStopsFelix() throws Exception {
		File target = new File(System.getProperty("user.dir"));
		// Must be set before `loadConfigProperties()`, which reads this property to locate the
		// configuration file.
		System.setProperty("felix.config.properties",
				new File(target.getParentFile(), "felix.properties").toURI().toString());
		Map<String, String> config = Main.loadConfigProperties();
		config.put("felix.auto.deploy.dir", new File(target, "felix/bundle").getPath());
		config.put("felix.auto.start.1", new File(System.getProperty("demo.jar")).toURI().toString());
		config.put("org.osgi.framework.storage", Files.createTempDirectory(target.toPath(), "felix-cache").toString());
		Framework felix = new FrameworkFactory().newFramework(config);
		felix.init();
		// Between `init()` and `start()`, AutoProcessor installs the bundles named by the deploy
		// folder and `felix.auto.start.1`, so they start with the framework.
		AutoProcessor.process(config, felix.getBundleContext());
		felix.start();
		try {
			long deadline = System.currentTimeMillis() + 60000;
			Frame console = null;
			// The console frame is looked up again on each pass because the window appears only
			// after the demo bundle starts. The loop ends once its text area shows the running
			// banner, or fails after 60 s.
			while (console == null || !SimpleSwingConsoleTest.find(console, JTextArea.class).getText()
					.contains("*** Running Simple IoT HTTP Server Demo ***")) {
				assertTrue("The console shows no running demo", System.currentTimeMillis() < deadline);
				Thread.sleep(250);
				console = SimpleSwingConsoleTest.consoleFrame();
			}
			// A second provider of a required service comes and goes; the demo keeps the first.
			for (Bundle stubs : felix.getBundleContext().getBundles()) {
				// The service is registered through the context of the bundle with this symbolic
				// name, and its class is loaded through that bundle, then unregistered at once.
				if ("com.evdador.reaction".equals(stubs.getSymbolicName())) {
					stubs.getBundleContext().registerService("com.evdador.cbor.CborBaseService",
							stubs.loadClass("com.evdador.cbor.JacksonCborService").getConstructor().newInstance(), null)
							.unregister();
				}
			}
			// Closing the console window must stop the whole framework within 20 s.
			console.dispatchEvent(new WindowEvent(console, WindowEvent.WINDOW_CLOSING));
			assertEquals(FrameworkEvent.STOPPED, felix.waitForStop(20000).getType());
		} finally {
			// Stops the framework even when an assertion fails, so the console window and bundles
			// do not outlive the test.
			felix.stop();
		}
	}
}

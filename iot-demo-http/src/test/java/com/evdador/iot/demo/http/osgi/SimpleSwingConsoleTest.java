/*
 * Exercises the console window: it types command lines into the text field as key events on the
 * Swing event thread, then reads the echoed and reported text from the text area. A subscriber on
 * the command signal marks only the command named `known` as processed, so any other command
 * should be reported as unknown. The second part prints 1024 characters into the console's print
 * stream and presses Enter in the same event-thread task, checking that the echo still appears
 * after the logged text. The two static helpers also serve `HttpDemoFelixIT` for locating the
 * window and its parts.
 */
package com.evdador.iot.demo.http.osgi;

import static org.junit.Assert.*;

import com.evdador.iot.demo.http.ConsoleCommand;
import com.evdador.reaction.ReactorCore;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Types commands into the console window (it needs a display) and reads what
 * the window shows.
 */
public class SimpleSwingConsoleTest {

	/**
	 * Searches depth-first in component order and returns the first component of the type, or null
	 * when there is none.
	 */
	static <T> T find(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the last visible frame in `getFrames()` order with the console's title, or null if
	 * none is shown.
	 */
	static Frame consoleFrame() {
		Frame console = null;
		for (Frame frame : Frame.getFrames()) {
			if (frame.isVisible() && frame.getTitle().equals("IoT Server Console")) {
				console = frame;
			}
		}
		return console;
	}

	@Test
	public void commandsThatNoHandlerProcessesAreUnknown() throws Exception {
		SimpleSwingConsole console = new SimpleSwingConsole();
		console.setup(new ReactorCore(), new ByteArrayInputStream(new byte[0])).defer();
		console.getCommandSignal().subscribe((signal, command) -> {
			if (command.getCommandName().equals("known")) {
				command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_OK);
			}
		});
		Frame frame = consoleFrame();
		JTextField textField = find(frame, JTextField.class);
		JTextArea textArea = find(frame, JTextArea.class);
		for (String commandLine : new String[] { "known", "bogus arg" }) {
			// `invokeAndWait` runs each typing on the event thread and returns only once it has
			// been handled, so both lines are echoed in order. A KEY_TYPED event with '\n' is what
			// submits the line.
			SwingUtilities.invokeAndWait(() -> {
				textField.setText(commandLine);
				textField.dispatchEvent(new KeyEvent(textField, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
						KeyEvent.VK_UNDEFINED, '\n'));
			});
		}
		long deadline = System.currentTimeMillis() + 5000;
		// Only the command name appears in the unknown-command message: "bogus arg" is reported as
		// "bogus".
		while (!textArea.getText().contains("Unknown command : bogus\n")) {
			assertTrue(textArea.getText(), System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
		assertTrue(textArea.getText().startsWith("> known\n> bogus arg\n"));
		assertFalse(textArea.getText().contains("Unknown command : known"));

		// Return typed while logged text fills the console pipe is still echoed.
		char[] logged = new char[1024];
		Arrays.fill(logged, '.');
		// The print and the Enter key run in one event-thread task. The echo must still follow the
		// last dot, as ".> known", within five seconds, or the console counts as hung.
		SwingUtilities.invokeLater(() -> {
			console.getPrintStream().print(logged);
			textField.setText("known");
			textField.dispatchEvent(new KeyEvent(textField, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
					KeyEvent.VK_UNDEFINED, '\n'));
		});
		deadline = System.currentTimeMillis() + 5000;
		while (!textArea.getText().contains(".> known\n")) {
			assertTrue("The console hangs", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
		console.teardown();
	}
}

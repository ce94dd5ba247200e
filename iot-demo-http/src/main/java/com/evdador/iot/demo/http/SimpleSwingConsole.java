package com.evdador.iot.demo.http;

import com.evdador.reaction.Signal;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.DefaultCaret;

/**
 * Provides a simple Java Swing GUI console window. This provides for a basic command line style
 * interface which allows the user to interact with a running command line style application.
 * The underlying STDOUT and STDERR streams are re-directed to the GUI console output window and
 * the specified command signal is used for command input.
 */
public class SimpleSwingConsole {
	
	/* The main GUI console window frame. */
	private JFrame frame;
	
	/* Text area for scrolling output display. */
	private JTextArea textArea;
	
	/* Text field for input of command strings. */
	private JTextField textField;
	
	/* Thread for handling the output pipe. */
	private Thread stdoutStreamReader;
	
	/* Thread for handling the error pipe. */
	private Thread stderrStreamReader;

	/* Running state of the console threads. */
	private volatile boolean running = true;

	/* The console command signal. */
	private Signal<String> commandSignal = null;
	
	/* Internal references to the original Java SE pipes. */
	private PrintStream stdoutOriginalStream;
	private PrintStream stderrOriginalStream;
	
	/**
	 * Carries out the basic wrapping of the STDOUT and STDERR streams and creates
	 * the GUI window objects.
	 */
    public synchronized void setup() {

    	/* Allocate and position the console frame. */
        frame = new JFrame("IoT Server Console");
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The window is half the screen in each direction, with a floor of 760x560. A 1920x1080
        // screen gives 960x560 (1080 is below 1120), placed at x 480, y 260.
        int screenWidth = (screenSize.width < 1520) ? 760 : (screenSize.width / 2);
        int screenHeight = (screenSize.height < 1120) ? 560 : screenSize.height / 2;
        int screenX = (screenSize.width - screenWidth) / 2;
        int screenY = (screenSize.height - screenHeight) / 2;
        frame.setBounds(screenX, screenY, screenWidth, screenHeight);
        // Closing the window must not hide or dispose it here; the close listener posts 'quit'
        // instead, and only teardown disposes the frame.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        /* Set up a window closure listener so that closing the console window
         * issues a 'quit' command.
         */
        frame.addWindowListener(new WindowCloseListener());

        /* Create the text area used to display the command console output. */
        textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setFont(Font.decode("Monospaced"));
        DefaultCaret caret = (DefaultCaret)textArea.getCaret();
        // Appends come from the reader threads rather than the event thread, and this policy still
        // moves the caret so the view keeps scrolling to the end.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);

        /* Create the command stream entry field and add a key listener to detect the
         * return character which is used to terminate each command entry.
         */
        textField = new JTextField();
        textField.setEditable(true);
        textField.setFont(Font.decode("Monospaced"));
        textField.addKeyListener(new ReturnKeyListener());
        frame.getContentPane().add(textField, BorderLayout.SOUTH);

        /* Update the STDOUT and STDERR stream handlers to use the GUI console. */
        PipedInputStream stdoutPipe = new PipedInputStream();
        PipedInputStream stderrPipe = new PipedInputStream();
        try {
        	// The original stream is saved before the redirect is tried, so teardown restores a
        	// valid stream even if the redirect fails.
        	stdoutOriginalStream = System.out;
			BufferedOutputStream buffStream = new BufferedOutputStream(new PipedOutputStream(stdoutPipe));
			// Autoflush pushes each println through the buffer into the pipe, so the reader sees
			// it on its next poll.
			System.setOut(new PrintStream(buffStream, true));
		} catch (IOException | SecurityException e) {
			// The reader thread is still started on this pipe; unconnected, it only ever reports
			// nothing available.
			textArea.append("Couldn't redirect STDOUT to the GUI console\n" + e.getMessage());
		}
        try {
        	stderrOriginalStream = System.err;
			BufferedOutputStream buffStream = new BufferedOutputStream(new PipedOutputStream(stderrPipe));
			System.setErr(new PrintStream(buffStream, true));
		} catch (IOException | SecurityException e) {
		textArea.append("Couldn't redirect STDERR to the GUI console\n" + e.getMessage());
		}
        
        /* Set up worker threads to handle the GUI console updates and display the
         * console frame.
         */
        stdoutStreamReader = new Thread(new StreamReader(stdoutPipe));
        stderrStreamReader = new Thread(new StreamReader(stderrPipe));
        stdoutStreamReader.start();
        stderrStreamReader.start();
        frame.setVisible(true);
    }

    /**
     * Stops the stream reader threads, restores the original STDOUT and STDERR
     * streams and disposes of the console window.
     */
    public synchronized void teardown() {
    	// This is cleared before the interrupts, so a reader woken from its sleep finds it false
    	// and leaves its loop.
    	running = false;
    	stdoutStreamReader.interrupt();
    	stderrStreamReader.interrupt();
		System.setOut(stdoutOriginalStream);
		System.setErr(stderrOriginalStream);
    	frame.dispose();
    	frame = null;
    }
    
    /**
     * Allows the console to determine where user commands are to
     * be routed. Passing a NULL signal as the command signal value
     * will result in the redirection of command strings being halted.
     * @param commandSignal is the signal to which all user commands
     * 		are routed.
     */
    public synchronized void setCommandSignal(Signal<String> commandSignal) {
    	this.commandSignal = commandSignal;
    }
    
    /**
     * Offers a restricted version of the current command signal.
     * @return Restricted signal interface, or null if no command signal
     * 		has been set.
     */
    public synchronized Signal<String> getCommandSignal() {
    	return (commandSignal == null) ? null : commandSignal.makeRestricted();
    }

	/**
	 * Listens for and transfers the redirected output data stream via the GUI
	 * text output widget. This uses a simple polling strategy to avoid having
	 * to handle blocking reads.
	 */
    private class StreamReader implements Runnable {

        private final PipedInputStream inputStream;

        private StreamReader(PipedInputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public void run() {
            while (running) {
                // The console lock is held for one drain only and released during the sleep, so
                // key handling and setCommandSignal can take it between polls.
                synchronized (SimpleSwingConsole.this) {
					try {
						int len;
						StringBuffer strBuff = new StringBuffer();
						// Reads only what available() reports, so read never blocks while the lock
						// is held.
						while (running && ((len = inputStream.available()) > 0)) {
							byte[] byteBuff = new byte[len];
							len = inputStream.read(byteBuff);
							// Each chunk is decoded on its own with the platform default charset.
							strBuff.append(new String(byteBuff, 0, len));
						}
						textArea.append(strBuff.toString());

					} catch (IOException e) {
						textArea.append("*** Internal Console Error ***");
						textArea.append(e.getMessage());
					}
                }
                try {
					// This is a 100 ms poll interval; an interrupt from teardown ends the sleep
					// early.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					/* No action required. */
				}
            }
        }
    }
    
	/**
	 * Each time a key is typed it represents a character entry into the command
	 * stream. The only key of interest is a return character, which indicates
	 * completion of a command entry. In this case the current command string is
	 * extracted and the command entry widget is cleared ready for the next
	 * command to be entered. The command is also echoed to the output stream for
	 * reference.
	 */
	private class ReturnKeyListener implements KeyListener {

		@Override
		public void keyPressed(KeyEvent e) {
			/* No action required. */
		}

		@Override
		public void keyReleased(KeyEvent e) {
			/* No action required. */
		}

		@Override
		public void keyTyped(KeyEvent e) {
			if (e.getKeyChar() == '\n') {
				String command = textField.getText();
				// The field is cleared before signalling, so the next command can be typed while
				// this one is handled.
				textField.setText(null);
				/* Echo without the console lock, which the stream reader needs to drain the pipe. */
				System.out.println("> " + command);
				// This is the same lock as setCommandSignal, so the check and the signal see one
				// consistent signal reference.
				synchronized (SimpleSwingConsole.this) {
					/* Signal the command to a listener. */
					if (commandSignal != null) {
						commandSignal.signal(command);
					}
				}
			}
		}
	}
	
	/**
	 * Listens to the window close event to issue a 'quit' command.
	 */
	private class WindowCloseListener implements WindowListener {

		@Override
		public void windowActivated(WindowEvent e) {
			/* No action required. */
		}

		@Override
		public void windowClosed(WindowEvent e) {
			/* No action required. */
		}

		@Override
		public void windowClosing(WindowEvent e) {
			// Closing the window is treated exactly like typing 'quit'.
			String command = "quit";
			textField.setText(null);
			// As with the return key, the echo happens outside the console lock.
			System.out.println("> " + command);
			synchronized (SimpleSwingConsole.this) {
				/* Signal the command to a listener. */
				if (commandSignal != null) {
					commandSignal.signal(command);
				}
			}
		}

		@Override
		public void windowDeactivated(WindowEvent e) {
			/* No action required. */
		}

		@Override
		public void windowDeiconified(WindowEvent e) {
			/* No action required. */
		}

		@Override
		public void windowIconified(WindowEvent e) {
			/* No action required. */
		}

		@Override
		public void windowOpened(WindowEvent e) {
			/* No action required. */
		}
	}
}

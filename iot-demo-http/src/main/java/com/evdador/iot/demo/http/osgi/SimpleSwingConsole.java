package com.evdador.iot.demo.http.osgi;

import com.evdador.iot.demo.http.ConsoleCommand;
import com.evdador.iot.demo.http.ConsoleCommand.ConsoleCommandStatus;
import com.evdador.reaction.Deferred;
import com.evdador.reaction.Reactor;
import com.evdador.reaction.Signal;
import com.evdador.reaction.Signalable;
import com.evdador.reaction.Threadable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.text.DefaultCaret;

/**
 * This class provides a simple Swing console implementation for the IoT HTTP
 * demo application.
 */
public class SimpleSwingConsole {

    private JFrame frame;
    private JTextArea textArea;
    private JTextField textField;
    private PrintStream consolePrintStream;
    private Thread consoleMessageStreamReader;
    private Thread logMessageStreamReader;
    /**
     * Volatile because the reader threads test it outside the console lock.
     */
    private volatile boolean consoleActive = false;
    private Signal<ConsoleCommand> commandSignal = null;

    /**
     * Sets up the console, running the console setup task in the context of
     * the thread pool.
     * 
     * @param reactor
     *            The core reactor instance used for the console operation.
     * @param logInputStream
     *            The logging input stream.
     * @return The deferred associated with the startup operation.
     */
    public synchronized Deferred<Boolean> setup(
            Reactor reactor,
            InputStream logInputStream) {
        commandSignal = reactor.newSignal();
        commandSignal.subscribe(new CommandCompleteHandler(), -1);
        consoleActive = true;
        // The task waits on this object's lock until setup() returns, and only then builds the
        // window. Until it has run, getPrintStream() returns null.
        return reactor.runThread(new SetupTask(), logInputStream);
    }

    /**
     * Tears down the console, stopping the stream readers and closing the
     * console stream and display.
     */
    public synchronized void teardown() {
        // Cleared first so that both reader loops end. Interrupting the log reader only cuts its
        // 100 ms sleep short. The console reader stops within one more pass.
        consoleActive = false;
        commandSignal = null;
        logMessageStreamReader.interrupt();
        // PrintStream records errors instead of throwing them, so callers still holding this
        // stream write into nothing after this point.
        consolePrintStream.close();
        frame.dispose();
        frame = null;
    }

    /**
     * Allows invoked commands to be signalled for interested listeners.
     * 
     * @return Returns the command listener signal interface when available,
     *         otherwise returns 'null' if the console is not running.
     */
    public synchronized Signal<ConsoleCommand> getCommandSignal() {
        // Callers only get the restricted view. The full signal stays private to the console.
        return (commandSignal == null) ? null : commandSignal.makeRestricted();
    }

    /**
     * Provides access to a print stream that is directed to the server console
     * display.
     * 
     * @return Returns a print stream interface that can be used to write ASCII
     *         character data into the console display.
     */
    public synchronized PrintStream getPrintStream() {
        // Null until the setup task has run.
        return consolePrintStream;
    }

    /**
     * Implements the console start up task.
     */
    private class StartupTask implements Threadable<InputStream, Boolean> {
        @Override
        public Boolean run(InputStream logInputStream) throws Exception {
            synchronized (SimpleSwingConsole.this) {
                System.out.println("In console setup task...");

                /* Set up main console window. */
                frame = new JFrame("IoT Server Console");
                Dimension screenSize =
                        Toolkit.getDefaultToolkit().getScreenSize();
                int winWidth =
                        (screenSize.width < 1520) ? 760 : screenSize.width / 2;
                int winHeight = (screenSize.height < 1120) ? 560
                        : screenSize.height / 2;
                int winX = (screenSize.width - winWidth) / 2;
                int winY = (screenSize.height - winHeight) / 2;
                frame.setBounds(winX, winY, winWidth, winHeight);

                /* Ensure that the close operation is managed for clean exit. */
                frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                frame.addWindowListener(new WindowCloseListener());

                /* Set up a text area on the frame for the log output. */
                textArea = new JTextArea();
                textArea.setEditable(false);
                textArea.setFont(Font.decode("Monospaced"));
                DefaultCaret logCaret = (DefaultCaret)textArea.getCaret();
                logCaret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
                frame.getContentPane().setLayout(new BorderLayout());
                frame.getContentPane().add(new JScrollPane(textArea),
                        BorderLayout.CENTER);
                
                /* Set up a text input field for processing user input. */
                textField = new JTextField();
                textField.setEditable(true);
                textField.setFont(Font.decode("Monospaced"));
                textField.addKeyListener(new ReturnKeyListener());
                frame.getContentPane().add(textField, BorderLayout.SOUTH);

                /*
                 * Create an intermediate pipe for console messages and run the
                 * output reader on a separate thread.
                 */
                PipedInputStream pipeInputStream = new PipedInputStream();
                consolePrintStream = new PrintStream(new PipedOutputStream(
                        pipeInputStream), true);
                consoleMessageStreamReader =
                        new Thread(new StreamReader(pipeInputStream));
                consoleMessageStreamReader.start();

                /* Run the log output reader on a separate thread. */
                logMessageStreamReader =
                        new Thread(new StreamReader(logInputStream));
                logMessageStreamReader.start();

                /* Request that the frame is displayed. */
                frame.setVisible(true);
            }
            return null;
        }
    }

    /**
     * Implements the console tear down task.
     */
    private class TeardownTask implements Threadable<Boolean, Boolean> {
        @Override
        public Boolean run(Boolean value) throws Exception {
            synchronized (SimpleSwingConsole.this) {
                consoleActive = false;
                logMessageStreamReader.interrupt();
                frame.setVisible(false);
                frame = null;
            }
            return null;
        }
    }

    /**
     * Implements the signal subscription handler for console commands that have
     * been invoked.
     */
    private class CommandCompleteHandler implements
            Signalable<ConsoleCommand> {
        @Override
        public void onSignal(Signal<ConsoleCommand> signalKey, ConsoleCommand message) {
            // Any command whose status is still NOT_PROCESSED when this handler sees it is
            // reported as unknown.
            if (message.getCommandStatus() == ConsoleCommandStatus.NOT_PROCESSED) {
                consolePrintStream.println("Unknown command : " +
                        message.getCommandName());
            }
        }
    }

    /**
     * Allows text output provided by a stream reader to be copied to a Swing
     * text area display.
     */
    private class StreamReader implements Runnable {
        private final InputStream inputStream;

        /**
         * Constructor associates the stream reader with a particular input
         * stream.
         * 
         * @param inputStream
         *            The input stream from which text data is to be read for
         *            insertion into the Swing text area display.
         */
        private StreamReader(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public void run() {
            while (consoleActive) {
                // Each pass drains the pipe while holding the console lock. A thread that holds
                // the same lock and writes to a full pipe would deadlock, because the write waits
                // for a drain that needs the lock.
                synchronized (SimpleSwingConsole.this) {
                    try {
                        StringBuffer textBuffer = new StringBuffer();
                        int bytesAvailable;
                        while (consoleActive
                                && ((bytesAvailable = inputStream.available()) > 0)) {
                            // The buffer is sized to available() so that read() does not block. It
                            // may still return fewer bytes, so only bytesRead of them are decoded.
                            byte[] readData = new byte[bytesAvailable];
                            int bytesRead = inputStream.read(readData);
                            textBuffer.append(new String(readData, 0, bytesRead));
                        }
                        textArea.append(textBuffer.toString());
                    } catch (IOException e) {
                        // The error text goes into the display and the loop keeps polling.
                        textArea.append("*** Internal Console Error ***");
                        textArea.append(e.getMessage());
                    }
                }
                try {
                    // An interrupt from teardown ends the sleep early, and the loop then sees
                    // consoleActive is false.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Intercepts return key presses in the text input field and forwards the
     * entered command line to the command signaller interface.
     */
    private class ReturnKeyListener implements KeyListener {
        @Override
        public void keyPressed(KeyEvent e) {
        }

        @Override
        public void keyReleased(KeyEvent e) {
        }

        @Override
        public void keyTyped(KeyEvent e) {
            if (e.getKeyChar() == '\n') {

                /*
                 * Intercepts the return key to generate an echo and post
                 * the fully formed command line to any attached command
                 * event handlers. The echo is written without the console
                 * lock, which the stream reader needs to drain the pipe.
                 */
                String commandLine = textField.getText();
                // The field is cleared before the echo, so the next command can be typed while
                // this one is posted.
                textField.setText(null);
                getPrintStream().println("> " + commandLine);
                synchronized (SimpleSwingConsole.this) {
                    // Null after teardown, so a late return key is still echoed but not signalled.
                    if (commandSignal != null) {
                        ConsoleCommand command = new ConsoleCommand(commandLine);
                        if (command.getCommandStatus() == ConsoleCommandStatus.NOT_PROCESSED) {
                            commandSignal.signal(command);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Intercepts the window listener events to ensure a clean exit on closing
     * the console display.
     */
    private class WindowCloseListener implements WindowListener {
        @Override
        public void windowActivated(WindowEvent windowEvent) {
        }

        @Override
        public void windowClosed(WindowEvent windowEvent) {
        }

        @Override
        public void windowClosing(WindowEvent windowEvent) {

            /*
             * Emulates the input and posting of the 'quit' command when the
             * frame is closed.
             */
            final String commandLine = "quit";
            // With DO_NOTHING_ON_CLOSE the window stays open. Closing it only posts "quit", and
            // the quit handler has to bring the console down.
            textField.setText(null);
            getPrintStream().println("> " + commandLine);
            synchronized (SimpleSwingConsole.this) {
                if (commandSignal != null) {
                    ConsoleCommand command = new ConsoleCommand(commandLine);
                    if (command.getCommandStatus() == ConsoleCommandStatus.NOT_PROCESSED) {
                        commandSignal.signal(command);
                    }
                }
            }
        }

        @Override
        public void windowDeactivated(WindowEvent windowEvent) {
        }

        @Override
        public void windowDeiconified(WindowEvent windowEvent) {
        }

        @Override
        public void windowIconified(WindowEvent windowEvent) {
        }

        @Override
        public void windowOpened(WindowEvent windowEvent) {
        }
    }
    
    /**
     * Implements the console setup task which runs in the thread pool context.
     */
    private class SetupTask implements Threadable<InputStream, Boolean> {
        @Override
        public Boolean run(InputStream logInputStream) throws Exception {
            synchronized (SimpleSwingConsole.this) {

                /* Set up main console window. */
                frame = new JFrame("IoT Server Console");
                // Example: a 1920x1080 screen gives width 960 (half of 1920) and height 560 (1080
                // < 1120), placed at 480, 260.
                Dimension screenSize =
                        Toolkit.getDefaultToolkit().getScreenSize();
                int winWidth =
                        (screenSize.width < 1520) ? 760 : screenSize.width / 2;
                int winHeight = (screenSize.height < 1120) ? 560
                        : screenSize.height / 2;
                int winX = (screenSize.width - winWidth) / 2;
                int winY = (screenSize.height - winHeight) / 2;
                frame.setBounds(winX, winY, winWidth, winHeight);

                /* Ensure that the close operation is managed for clean exit. */
                frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                frame.addWindowListener(new WindowCloseListener());

                /* Set up a text area on the frame for the log output. */
                textArea = new JTextArea();
                textArea.setEditable(false);
                textArea.setFont(Font.decode("Monospaced"));
                DefaultCaret logCaret = (DefaultCaret)textArea.getCaret();
                // ALWAYS_UPDATE makes the view follow text appended from the reader threads, not
                // only from the event thread.
                logCaret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
                frame.getContentPane().setLayout(new BorderLayout());
                frame.getContentPane().add(new JScrollPane(textArea),
                        BorderLayout.CENTER);
                
                /* Set up a text input field for processing user input. */
                textField = new JTextField();
                textField.setEditable(true);
                textField.setFont(Font.decode("Monospaced"));
                textField.addKeyListener(new ReturnKeyListener());
                frame.getContentPane().add(textField, BorderLayout.SOUTH);

                /*
                 * Create an intermediate pipe for console messages and run the
                 * output reader on a separate thread.
                 */
                PipedInputStream pipeInputStream = new PipedInputStream();
                // Auto-flush pushes each println into the pipe at once, so the reader sees whole
                // lines on its next pass.
                consolePrintStream = new PrintStream(new PipedOutputStream(
                        pipeInputStream), true);
                consoleMessageStreamReader =
                        new Thread(new StreamReader(pipeInputStream));
                // The reader thread starts under the lock, but its first pass waits until this
                // task returns.
                consoleMessageStreamReader.start();

                /* Run the log output reader on a separate thread. */
                logMessageStreamReader =
                        new Thread(new StreamReader(logInputStream));
                logMessageStreamReader.start();

                /* Request that the frame is displayed. */
                frame.setVisible(true);
            }
            return null;
        }
    }
}

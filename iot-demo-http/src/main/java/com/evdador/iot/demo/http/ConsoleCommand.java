package com.evdador.iot.demo.http;

import java.util.Arrays;

/* ************************************************************************** */
/**
 * Encapsulates the information associated with a console command. Each instance
 * is used to store information related to a single text based command from the
 * CLI and has a number of support methods for getting the command name and
 * arguments, together with its processing status.
 */

public class ConsoleCommand {

    // Defines the different console command processing status values.
    public static enum ConsoleCommandStatus {
        NOT_VALID, NOT_PROCESSED, PROCESSED_OK, PROCESSED_ERROR
    }

    // Stores the command name and parameters list.
    private final String commandName;
    private final String[] commandParams;

    // Stores the command processing status.
    private ConsoleCommandStatus consoleCommandStatus;

    /* ********************************************************************** */
    /**
     * Class constructor, which parses the supplied command line string into the
     * corresponding command name and parameters. The command line is split on
     * whitespace characters and is marked as not valid if no components are
     * found.
     *
     * @param commandLine The console command line.
     */

    public ConsoleCommand(final String commandLine) {
        // The isBlank test is needed because splitting an empty string yields one empty element,
        // which would give a command named "". Trimming first stops leading whitespace from
        // producing an empty first element; for example, "  set 5 " gives ["set", "5"].
        String[] parts = commandLine.isBlank() ? new String[0] : commandLine.trim().split("\\s+");
        if (parts.length == 0) {
            commandName = null;
            commandParams = null;
            consoleCommandStatus = ConsoleCommandStatus.NOT_VALID;
        } else if (parts.length == 1) {
            commandName = parts[0];
            // commandParams is null rather than an empty array when no arguments follow the name,
            // so callers must null-check getCommandParams.
            commandParams = null;
            consoleCommandStatus = ConsoleCommandStatus.NOT_PROCESSED;
        } else {
            commandName = parts[0];
            commandParams = Arrays.copyOfRange(parts, 1, parts.length);
            consoleCommandStatus = ConsoleCommandStatus.NOT_PROCESSED;
        }
    }

    /* ********************************************************************** */
    /**
     * Gets the console command name string.
     *
     * @return Returns the console command name string.
     */

    public String getCommandName() {
        return commandName;
    }

    /* ********************************************************************** */
    /**
     * Gets the list of console command parameter strings.
     *
     * @return Returns the console command parameters string list.
     */

    public String[] getCommandParams() {
        // Returns a copy, so callers cannot alter the stored arguments.
        return (commandParams == null) ? null : commandParams.clone();
    }

    /* ********************************************************************** */
    /**
     * Sets the console command processing status code.
     *
     * @param consoleCommandStatus Set to one of the possible console command
     * status values.
     */

    public synchronized void setCommandStatus(final ConsoleCommandStatus consoleCommandStatus) {
        // Only the status changes after construction; name and parameters are final and need no
        // lock.
        this.consoleCommandStatus = consoleCommandStatus;
    }

    /* ********************************************************************** */
    /**
     * Gets the current console command processing status code.
     *
     * @return Returns the current console command processing status code.
     */

    public synchronized ConsoleCommandStatus getCommandStatus() {
        return consoleCommandStatus;
    }
}

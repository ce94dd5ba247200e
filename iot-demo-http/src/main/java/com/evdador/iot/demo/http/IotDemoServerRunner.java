package com.evdador.iot.demo.http;

import com.evdador.cbor.CborBaseService;
import com.evdador.iot.server.AccessManager;
import com.evdador.iot.server.AccessManager.AccessFlags;
import com.evdador.iot.server.InvalidAuthorityException;
import com.evdador.iot.server.IotServer;
import com.evdador.iot.server.IotServerFactory;
import com.evdador.iot.server.ProtocolLayer;
import com.evdador.iot.server.ResourceHandler;
import com.evdador.iot.server.http.IotServerHttpFactory;
import com.evdador.reaction.Deferrable;
import com.evdador.reaction.Deferred;
import com.evdador.reaction.Logger;
import com.evdador.reaction.Reactor;
import com.evdador.reaction.Signal;
import com.evdador.reaction.Signalable;
import com.evdador.reaction.Threadable;
import com.evdador.stash.StashFactory;
import com.evdador.stash.StashObjectEntry;
import com.evdador.stash.StashService;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import javax.xml.bind.DatatypeConverter;

/*******************************************************************************
 * Internet of Things server demo implementation.
 *
 */
public final class IotDemoServerRunner {

    /**
     * Default HTTP port number for insecure connections.
     */
    private final static int HTTP_PORT_NUMBER = 8080;

    /**
     * Default HTTP port number for secure connections.
     */
    private final static int HTTPS_PORT_NUMBER = 8443;

    /**
     * The name of the file used for the stash service persistent storage.
     */
    private final static String STASH_FILE_NAME =
            "iot-server-demo.stash";

    /**
     * Stash identifier for the list of configured resource paths.
     */
    private final static String RESOURCE_LIST_STASH_ID =
            "com.evdador.iot.demo.http.ResourceList";

    /**
     * Stash name string for the list of configured resource paths.
     */
    private final static String RESOURCE_LIST_STASH_NAME =
            "Persisted HTTP Resource List";

    /**
     * Stash identifier prefix for persisted user data objects.
     */
    private final static String RESOURCE_STASH_ID_PREFIX = "user.data";

    /**
     * Common access manager authority token.
     */
    private final static byte[] COMMON_ACCESS_MANAGER_AUTHORITY_TOKEN =
            "Example Auth Token".getBytes();

    /**
     * Local reference to reactor interface.
     */
    private Reactor reactor;

    /**
     * Local reference to stash service instance.
     */
    private StashService stashService;

    /**
     * Local reference to the open source CBOR codec interface.
     */
    private CborBaseService cborBaseService;

    /**
     * Local reference to IoT server instance.
     */
    private IotServer iotServer;

    /**
     * Local reference to stash resource list entry.
     */
    private StashObjectEntry<String[]> stashResourceListEntry;

    /**
     * Local reference to console print stream.
     */
    private PrintStream consolePrintStream;

    /**
     * Set of active resource handlers.
     */
    private Set<String> resourceSet;

    /**
     * Sets up the resources used by the IoT server runner. This setup function
     * also registers a handler for console commands which react to the
     * resources being added or removed.
     *
     * @param reactor provides the reactor which is used for the Evdador
     *        Reaction framework bindings.
     * @param stashFactory provides the stash factory service which is used to
     *        persist items to non-volatile storage.
     * @param iotServerFactory provides the top level IoT server factory.
     * @param iotServerHttpFactory provides the HTTP server factory for
     *        initialising the required server protocol layers.
     * @param cborBaseService provides the open source CBOR codec interface.
     * @param commandSignal provides the console command signal.
     * @param consolePrintStream provides the print stream which is used to
     *        report status information to the console.
     * @param subnetAddress provides the local subnet address which is used to
     *        configure a private local virtual which can be used to create
     *        sub-network access scopes.
     * @param httpsParams if this parameter references a list containing a
     *        keystore resource path, a keystore password and a private key
     *        password, then the server will be configured to use secure
     *        connections rather than plain old HTTP connections.
     * @throws Exception if an error occurs during setup.
     */
    public synchronized void setup(Reactor reactor, StashFactory stashFactory,
            IotServerFactory iotServerFactory, IotServerHttpFactory iotServerHttpFactory,
            CborBaseService cborBaseService, Signal<ConsoleCommand> commandSignal,
            PrintStream consolePrintStream, InetAddress subnetAddress, String[] httpsParams)
            throws Exception {

        // Start by keeping a local reference to the reactor and the various
        // service objects.
        this.reactor = reactor;
        this.cborBaseService = cborBaseService;
        this.consolePrintStream = consolePrintStream;
        Logger logger = reactor.getLogger("com.evdador.iot.demo.http");
        logger.log(Level.INFO, "Setting up IoT HTTP demo server.");

        // Keep a local reference to the stash service. Make sure that the
        // returned deferreds are synchronously resolved.
        String userDir = System.getProperty("user.dir").replace('\\', '/');
        stashService = stashFactory
                .initStashService("file:///" + userDir + "/" + STASH_FILE_NAME).defer();
        logger.log(Level.INFO, "Initialised stash service for persistent store.");

        // Use the server object factory interface to create the top level
        // server object.
        iotServer = iotServerFactory.createIotServer(stashService).defer();

        // Create the local subnet protocol layer, if configured. Make sure that
        // the returned deferreds are synchronously resolved.
        Collection<InetAddress> subnetAddressSet = null;
        if (subnetAddress != null) {
            subnetAddressSet = new HashSet<InetAddress>(1);
            subnetAddressSet.add(subnetAddress);
            InetSocketAddress subnetSocketAddress = iotServerFactory.createInetSocketAddress(
                    subnetAddress.getHostAddress(), HTTP_PORT_NUMBER, null);
            ProtocolLayer subnetLayer =
                    iotServerHttpFactory.createHttpProtocolLayer(subnetSocketAddress, 0).defer();
            iotServer.attachProtocolLayer(subnetLayer).defer();
            logger.log(Level.INFO,
                    "Created IoT sensor subnet with address : "
                            + subnetSocketAddress.getAddress() + ":"
                            + subnetSocketAddress.getPort());
        }

        // Create the public protocol layer. Dependant on the provided
        // parameters this can be either a standard HTTP server layer or a
        // secure HTTPS server layer. Make sure that the returned deferreds are
        // synchronously resolved.
        InetSocketAddress publicSocketAddress;
        ProtocolLayer publicLayer;

        // Initialise for plain HTTP connections.
        if ((httpsParams == null) || (httpsParams.length != 3)) {
            publicSocketAddress =
                    iotServerFactory.createInetSocketAddress(null, HTTP_PORT_NUMBER,
                            subnetAddressSet);
            publicLayer =
                    iotServerHttpFactory.createHttpProtocolLayer(publicSocketAddress, 0).defer();
        }

        // Initialise for SSL/TLS connections (HTTPS).
        else {
            publicSocketAddress =
                    iotServerFactory.createInetSocketAddress(null, HTTPS_PORT_NUMBER,
                            subnetAddressSet);
            publicLayer =
                    iotServerHttpFactory.createHttpsProtocolLayer(publicSocketAddress, 0,
                            httpsParams[0], httpsParams[1], httpsParams[2]).defer();
        }
        iotServer.attachProtocolLayer(publicLayer).defer();
        logger.log(Level.INFO, "Created IoT public server with address : "
                + publicSocketAddress.getAddress() + ":" + publicSocketAddress.getPort());

        // Create or access the stash list of registered resource paths.
        if (stashService.hasStashId(RESOURCE_LIST_STASH_ID)) {
            stashResourceListEntry =
                    stashService.getStashObjectEntry(RESOURCE_LIST_STASH_ID, String[].class);
        } else {
            stashResourceListEntry =
                    stashService.registerStashObjectId(RESOURCE_LIST_STASH_ID,
                            RESOURCE_LIST_STASH_NAME, new String[0]).defer();
        }
        logger.log(Level.INFO, "Accessed IoT server resource list.");

        // Perform initial setup of the resource handlers for each entry in the
        // persisted resource list.
        String[] resourcePaths = stashResourceListEntry.getCurrentValue().defer();
        resourceSet = new HashSet<String>(resourcePaths.length);
        ArrayList<Deferred<ResourceHandler>> setupDeferreds =
                new ArrayList<Deferred<ResourceHandler>>(resourcePaths.length);
        // All persisted handlers are set up concurrently. resourceSet is filled before any setup
        // completes, and setup then waits on every task so it does not return before all handlers
        // are registered or one fails.
        for (int i = 0; i < resourcePaths.length; i++) {
            resourceSet.add(resourcePaths[i]);
            setupDeferreds.add(reactor.runThread(new ResourceHandlerSetupTask(), resourcePaths[i]));
        }
        for (Deferred<ResourceHandler> deferred : setupDeferreds) {
            // defer() blocks until the task finishes, so a failed handler setup propagates as an
            // exception from setup.
            deferred.defer();
        }

        // Register for console commands in order to react to adds, removes and
        // other resource manipulation commands.
        commandSignal.subscribe(new ResourceUpdateCommandHandler());
    }

    /**
     * Tears down the IoT server runner. No action is currently required.
     */
    public synchronized void teardown() {}

    /**
     * Processes resource related console commands.
     *
     * @param command provides the console command.
     */
    private synchronized void processResourceCommand(ConsoleCommand command) {
        // With no parameters the command just shows help and counts as successful.
        if (command.getCommandParams() == null) {
            printResourceHelp();
            command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_OK);
        } else {
            switch (command.getCommandParams()[0]) {
                case "report":
                    printResourceInfo();
                    command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_OK);
                    break;
                case "add":
                    addResource(command);
                    break;
                case "remove":
                    removeResource(command);
                    break;
                case "include":
                    updateResourceScope(command, true);
                    break;
                case "exclude":
                    updateResourceScope(command, false);
                    break;
                default:
                    consolePrintStream.println("Unsupported resource handler command : "
                            + command.getCommandName() + " " + command.getCommandParams()[0]);
                    command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_ERROR);
                    break;
            }
        }
    }

    /**
     * Prints resource handling help text to the console.
     */
    private void printResourceHelp() {
        consolePrintStream.println("Resource command options:");
        consolePrintStream.println("> resource report");
        consolePrintStream.println("  Reports the currently configured resource handlers.");
        consolePrintStream.println("> resource add <resource-path>");
        consolePrintStream.println("  Adds a resource handler at the specified path location.");
        consolePrintStream.println("> resource remove <resource-path>");
        consolePrintStream.println("  Removes a resource handler at the specified path location.");
        consolePrintStream
                .println("> resource include <resource-path> <access-scope>");
        consolePrintStream.println("  Includes a resource handler in specified access scope.");
        consolePrintStream
                .println("> resource exclude <resource-path> <access-scope>");
        consolePrintStream.println("  Excludes a resource handler in specified access scope.");
    }

    /**
     * Generates a report which prints the configured resource handler
     * information to the console.
     */
    private void printResourceInfo() {
        consolePrintStream.println("Currently configured resources:");
        for (String resourcePath : resourceSet) {
            consolePrintStream.println("  " + resourcePath);
            consolePrintStream.print("    Access scopes :");
            ResourceHandler resourceHandler =
                    iotServer.getResourceHandler(getResourcePathSegments(resourcePath));
            for (String accessScope : iotServer.getAccessScopes(resourceHandler)) {
                consolePrintStream.print(" " + accessScope);
            }
            consolePrintStream.println("");
        }
    }

    /**
     * Implements the mechanism for adding new resources.
     *
     * @param command provides the console command.
     */
    private void addResource(ConsoleCommand command) {
        if (command.getCommandParams().length == 2) {
            String resourcePath = command.getCommandParams()[1];
            // The path is claimed in resourceSet before the asynchronous setup starts, so a second
            // add of the same path is rejected while the first is still running.
            if (!resourceSet.contains(resourcePath)) {
                resourceSet.add(resourcePath);
                reactor.runThread(new ResourceHandlerSetupTask(), resourcePath).addDeferrable(
                        new AddResourceSetupHandler(resourcePath), true);
                // OK here means only that setup was started. Success or failure is reported later
                // by AddResourceSetupHandler.
                command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_OK);
            } else {
                consolePrintStream.println("Resource path already configured : " + resourcePath);
                command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_ERROR);
            }
        } else {
            consolePrintStream.println("Invalid resource handler add parameters.");
            command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_ERROR);
        }
    }

    /**
     * Implements the mechanism for removing existing resources.
     *
     * @param command provides the console command.
     */
    private void removeResource(ConsoleCommand command) {
        if (command.getCommandParams().length == 2) {
            String resourcePath = command.getCommandParams()[1];
            if (resourceSet.contains(resourcePath)) {
                String[] resourcePathSegments = getResourcePathSegments(resourcePath);
                // The handler is detached from the server before the persisted list and its stored
                // data are dropped.
                iotServer.removeResourceHandler(resourcePathSegments);
                resourceSet.remove(resourcePath);
                // Rewriting the persisted list from resourceSet keeps the two identical after the
                // removal.
                stashResourceListEntry.setCurrentValue(
                        resourceSet.toArray(new String[resourceSet.size()])).discard();
                // This must produce exactly the id built in ResourceHandlerSetupTask, e.g.
                // "user.data.sensors.temp" for "/sensors/temp". Otherwise the wrong stash entry is
                // invalidated.
                StringBuffer buffer = new StringBuffer(RESOURCE_STASH_ID_PREFIX);
                for (String segment : resourcePathSegments) {
                    buffer.append('.').append(segment);
                }
                String stashId = buffer.toString();
                stashService.invalidateStashId(stashId).discard();
                consolePrintStream.println("Removed resource handler : " + resourcePath);
                command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_OK);
            } else {
                consolePrintStream.println("Resource path not present : " + resourcePath);
                command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_ERROR);
            }
        } else {
            consolePrintStream.println("Invalid resource handler remove parameters.");
            command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_ERROR);
        }
    }

    /**
     * Handles the console commands for updating resource access scope
     * information.
     *
     * @param command provides the console command.
     * @param include indicates whether to include the resource handler in the
     *        scope or to exclude it.
     */
    private void updateResourceScope(ConsoleCommand command,
            boolean include) {
        if (command.getCommandParams().length == 3) {
            String resourcePath = command.getCommandParams()[1];
            String accessScopeName = command.getCommandParams()[2];
            AccessManager accessManager = iotServer.getAccessManager(accessScopeName);
            if (accessManager != null) {
                ResourceHandler resourceHandler;
                try {
                    // A malformed path throws IllegalArgumentException. It is treated the same as
                    // a path with no handler, so both report "not present".
                    resourceHandler = iotServer.getResourceHandler(getResourcePathSegments(resourcePath));
                } catch (IllegalArgumentException e) {
                    resourceHandler = null;
                }
                if (resourceHandler != null) {
                    try {
                        if (include) {
                            // Every scope is created with the common authority token, and the same
                            // token is presented for each later scope membership change.
                            accessManager.addToAccessScope(
                                    COMMON_ACCESS_MANAGER_AUTHORITY_TOKEN,
                                    resourceHandler);
                            consolePrintStream.println("Resource handler " + resourcePath
                                    + " included in access scope "
                                    + accessManager.getAccessScopeName());
                        } else {
                            accessManager.removeFromAccessScope(
                                    COMMON_ACCESS_MANAGER_AUTHORITY_TOKEN,
                                    resourceHandler);
                            consolePrintStream.println("Resource handler " + resourcePath
                                    + " excluded from access scope "
                                    + accessManager.getAccessScopeName());
                        }
                        command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_OK);
                    } catch (InvalidAuthorityException e) {
                        e.printStackTrace(consolePrintStream);
                        command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_ERROR);
                    }
                } else {
                    consolePrintStream.println("Resource handler not present : " + resourcePath);
                    command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_ERROR);
                }
            } else {
                consolePrintStream.println("Access manager not present : " + accessScopeName);
                command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_ERROR);
            }
        } else {
            consolePrintStream.println("Invalid resource handler scope update parameters.");
            command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_ERROR);
        }
    }

    /**
     * Processes access control related console commands.
     *
     * @param command provides the console command.
     */
    private synchronized void processAccessCommand(ConsoleCommand command) {
        // With no parameters the command just shows help and counts as successful.
        if (command.getCommandParams() == null) {
            printAccessHelp();
            command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_OK);
        } else {
            switch (command.getCommandParams()[0]) {
                case "report":
                    printAccessInfo();
                    command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_OK);
                    break;
                case "add":
                    addAccessManager(command);
                    break;
                case "remove":
                    removeAccessManager(command);
                    break;
                case "set":
                    updateAccessPermissions(command, true);
                    break;
                case "clear":
                    updateAccessPermissions(command, false);
                    break;
                default:
                    consolePrintStream.println("Unsupported access command : "
                            + command.getCommandName() + " " + command.getCommandParams()[0]);
                    command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_ERROR);
                    break;
            }
        }
    }

    /**
     * Prints access control help text to the console.
     */
    private void printAccessHelp() {
        consolePrintStream.println("Access command options:");
        consolePrintStream.println("> access report");
        consolePrintStream.println("  Reports the currently configured access scopes.");
        consolePrintStream.println("> access add <access-scope>");
        consolePrintStream.println("  Adds a new access scope with the specified scope name.");
        consolePrintStream.println("> access remove <access-scope>");
        consolePrintStream.println("  Removes the access scope with the specified scope name.");
        consolePrintStream
                .println("> access set <access-scope> <base64url-token> r|a|d|m|c|w");
        consolePrintStream.println("  Sets token access permission flags.");
        consolePrintStream
                .println("> access clear <access-scope> <base64-url-token> r|a|d|m|c|w");
        consolePrintStream.println("  Clears token access permission flags.");
    }

    /**
     * Generates a report which prints the configured access scope information
     * to the console.
     */
    private void printAccessInfo() {
        Collection<String> accessScopes;
        consolePrintStream.println("Currently configured access scopes:");
        accessScopes = iotServer.getAccessScopes();
        for (String accessScope : accessScopes) {
            consolePrintStream.println("  " + accessScope);
            AccessManager accessManager = iotServer.getAccessManager(accessScope);
            consolePrintStream.print("    Default access : ");
            // A null token requests the scope's default permissions, which apply to callers
            // without a listed token.
            for (AccessFlags flags : accessManager.getAccessPermissions(null)) {
                consolePrintStream.print(flags + " ");
            }
            for (byte[] token : accessManager.getAccessTokens()) {
                consolePrintStream.print("\n    Token '");
                // Tokens are printed in the same Base64Url form that the set and clear commands
                // accept.
                consolePrintStream.print(encodeBase64Url(token));
                consolePrintStream.print("' :");
                for (AccessFlags flags : accessManager.getAccessPermissions(token)) {
                    consolePrintStream.print(" " + flags);
                }
            }
            consolePrintStream.println("");
        }
    }

    /**
     * Implements the mechanism for adding a new access scope manager.
     *
     * @param command provides the console command.
     */
    private void addAccessManager(ConsoleCommand command) {
        if (command.getCommandParams().length == 2) {
            String accessScopeName = command.getCommandParams()[1];
            if (iotServer.getAccessManager(accessScopeName) == null) {
                try {
                    // The common authority token is supplied here and again on every later change
                    // to this scope, so all changes made from the console use one authority.
                    iotServer.createAccessManager(accessScopeName,
                            COMMON_ACCESS_MANAGER_AUTHORITY_TOKEN).discard();
                    consolePrintStream.println("Added new access manager : " + accessScopeName);
                    command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_OK);
                } catch (InvalidAuthorityException e) {
                    e.printStackTrace(consolePrintStream);
                    command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_ERROR);
                }
            } else {
                consolePrintStream.println("Access manager already configured : " + accessScopeName);
                command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_ERROR);
            }
        } else {
            consolePrintStream.println("Invalid access manager add parameters.");
            command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_ERROR);
        }
    }

    /**
     * Implements the mechanism for removing an existing access scope manager.
     *
     * @param command provides the console command.
     */
    private void removeAccessManager(ConsoleCommand command) {
        if (command.getCommandParams().length == 2) {
            String accessScopeName = command.getCommandParams()[1];
            if (iotServer.getAccessManager(accessScopeName) != null) {
                try {
                    iotServer.removeAccessManager(accessScopeName,
                            COMMON_ACCESS_MANAGER_AUTHORITY_TOKEN).discard();
                    command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_OK);
                    consolePrintStream.println("Removed access manager : " + accessScopeName);
                } catch (InvalidAuthorityException e) {
                    e.printStackTrace(consolePrintStream);
                    command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_ERROR);
                }
            } else {
                consolePrintStream.println("Access manager not present : " + accessScopeName);
                command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_ERROR);
            }
        } else {
            consolePrintStream.println("Invalid access manager remove parameters.");
            command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_ERROR);
        }
    }

    /**
     * Implements the mechanism for updating access permissions
     *
     * @param command provides the console command.
     * @param set used to indicate whether to set or clear the specified access
     *        permissions.
     */
    private void updateAccessPermissions(ConsoleCommand command, boolean set) {
        if (command.getCommandParams().length == 4) {
            String accessScopeName = command.getCommandParams()[1];
            String tokenText = command.getCommandParams()[2];
            String flagText = command.getCommandParams()[3].toLowerCase();
            AccessManager accessManager = iotServer.getAccessManager(accessScopeName);
            if (accessManager != null) {
                EnumSet<AccessFlags> accessPermissions;
                byte[] token;
                // The try covers only token decoding and lookup, so a bad encoding aborts before
                // any flags are parsed or any change is applied.
                try {
                    // The literal "/default" selects the scope's default permissions, which are
                    // keyed by a null token, as in printAccessInfo.
                    if (tokenText.equals("/default")) {
                        token = null;
                        accessPermissions = accessManager.getAccessPermissions(null);
                    } else {
                        token = parseBase64Url(tokenText);
                        if (accessManager.hasAccessToken(token)) {
                            accessPermissions = accessManager.getAccessPermissions(token);
                        } else {
                            accessPermissions = EnumSet.noneOf(AccessFlags.class);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    consolePrintStream.println("Invalid Base64Url token encoding : " + tokenText);
                    command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_ERROR);
                    return;
                }
                // Each flag letter is matched anywhere in the lowercased text, so order and
                // repeats do not matter and unknown letters are ignored. For example, "WRx" yields
                // READ and WRITE.
                EnumSet<AccessFlags> requestedFlags = EnumSet.noneOf(AccessFlags.class);
                if (flagText.contains("r")) {
                    requestedFlags.add(AccessFlags.READ);
                }
                if (flagText.contains("a")) {
                    requestedFlags.add(AccessFlags.AUTHORITY);
                }
                if (flagText.contains("d")) {
                    requestedFlags.add(AccessFlags.DELETE);
                }
                if (flagText.contains("m")) {
                    requestedFlags.add(AccessFlags.MODIFY);
                }
                if (flagText.contains("c")) {
                    requestedFlags.add(AccessFlags.CREATE);
                }
                if (flagText.contains("w")) {
                    requestedFlags.add(AccessFlags.WRITE);
                }
                // The requested flags are merged into the current permissions rather than
                // replacing them, so "set" only adds and "clear" only removes the listed flags.
                if (set) {
                    accessPermissions.addAll(requestedFlags);
                } else {
                    accessPermissions.removeAll(requestedFlags);
                }
                try {
                    accessManager.setAccessPermissions(COMMON_ACCESS_MANAGER_AUTHORITY_TOKEN,
                            token, accessPermissions).discard();
                    command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_OK);
                    consolePrintStream.print(
                            "Updated access permissions for "
                                    + accessManager.getAccessScopeName() + " :");
                    for (AccessFlags flags : accessPermissions) {
                        consolePrintStream.print(" " + flags);
                    }
                    consolePrintStream.println("");
                } catch (InvalidAuthorityException e) {
                    consolePrintStream.println("Invalid authority token permissions.");
                    command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_ERROR);
                }
            } else {
                consolePrintStream.println("Access manager not present : " + accessScopeName);
                command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_ERROR);
            }
        } else {
            consolePrintStream.println("Invalid access permission parameters.");
            command.setCommandStatus(ConsoleCommand.ConsoleCommandStatus.PROCESSED_ERROR);
        }
    }

    /**
     * Utility function which extracts the ordered list of resource path
     * segments from the resource path string. The segments are separated by one
     * or more consecutive '/' characters. Only absolute paths are supported and
     * the path must contain at least one segment.
     *
     * @param resourcePath provides the resource path string.
     * @return Returns the list of resource path segments.
     * @throws IllegalArgumentException if the resource path is invalid.
     */
    private String[] getResourcePathSegments(String resourcePath) {
        // The regex treats any run of slashes as one separator, so "/sensors//temp/" splits to "",
        // "sensors", "temp"; Java drops the trailing empty string. A leading empty segment is what
        // marks the path as absolute, and it is stripped, giving "sensors", "temp". A relative
        // path such as "sensors/temp" has no leading empty segment and is rejected.
        String[] segments = resourcePath.split("/+");
        // The length test must come first. "/" splits to an empty array, so indexing segments[0]
        // without it would throw ArrayIndexOutOfBoundsException instead of rejecting the path.
        if ((resourcePath.length() > 1) && segments[0].equals("")) {
            return Arrays.copyOfRange(segments, 1, segments.length);
        }
        throw new IllegalArgumentException("Invalid resource path: " + resourcePath);
    }

    /**
     * Parses a Base64 Url encoded string to provide the corresponding byte
     * array.
     *
     * @param text provides the Base64 Url encoded text.
     * @return Returns the corresponding byte array.
     */
    private byte[] parseBase64Url(String text) {
        // Base64Url uses '-' and '_' where standard Base64 uses '+' and '/'. They are mapped back
        // so the standard decoder accepts the text. Malformed text surfaces as
        // IllegalArgumentException, which updateAccessPermissions reports as a bad token.
        return DatatypeConverter.parseBase64Binary(text.replace('_', '/').replace('-', '+'));
    }

    /**
     * Encodes a byte array into a Base64 Url encoded string.
     *
     * @param token provides the byte array to be encoded.
     * @return Returns the corresponding Base64 Url encoded string.
     */
    private String encodeBase64Url(byte[] token) {
        // This is the inverse of parseBase64Url, so tokens printed by the access report can be
        // pasted back into set and clear commands.
        return DatatypeConverter.printBase64Binary(token).replace('/', '_').replace('+', '-');
    }

    /**
     * Implements a callback handler for processing resource manipulation based
     * console commands.
     */
    private class ResourceUpdateCommandHandler implements Signalable<ConsoleCommand> {

        /*
         * (non-Javadoc)
         *
         * @see
         * com.evdador.reaction.Signalable#onSignal(com.evdador.reaction.Signal
         * , java.lang.Object)
         */
        @Override
        public void onSignal(Signal<ConsoleCommand> signal, ConsoleCommand command) {
            // Commands with other names are ignored and their status is left unchanged.
            if (command != null) {
                switch (command.getCommandName()) {
                    case "resource":
                        processResourceCommand(command);
                        break;
                    case "access":
                        processAccessCommand(command);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Implements a Evdador Reaction framework deferrable object which handles
     * the completion of a deferred resource handler setup task.
     */
    private class AddResourceSetupHandler implements Deferrable<ResourceHandler, Boolean> {

        /**
         * Local reference to resource path string.
         */
        private final String resourcePath;

        /**
         * Class constructor for the resource add completion handler.
         *
         * @param resourcePath provides the path of the resource that was added.
         */
        private AddResourceSetupHandler(String resourcePath) {
            this.resourcePath = resourcePath;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * com.evdador.reaction.Deferrable#onCallback(com.evdador.reaction.
         * Deferred, java.lang.Object)
         */
        @Override
        public Boolean onCallback(Deferred<ResourceHandler> deferred, ResourceHandler handler) {
            // This runs on a reactor callback thread. It locks the runner so it cannot interleave
            // with the synchronized command processing that also reads and writes resourceSet.
            synchronized (IotDemoServerRunner.this) {
                // The persisted list is written only after setup succeeds, so a path whose handler
                // failed to set up is never reloaded on the next start.
                stashResourceListEntry.setCurrentValue(
                        resourceSet.toArray(new String[resourceSet.size()])).discard();
                consolePrintStream.println("Added new resource handler : " + resourcePath);
            }
            return null;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * com.evdador.reaction.Deferrable#onErrback(com.evdador.reaction.
         * Deferred, java.lang.Exception)
         */
        @Override
        public Boolean onErrback(Deferred<ResourceHandler> deferred, Exception failure) {
            synchronized (IotDemoServerRunner.this) {
                // This releases the path claimed by addResource, so the same path can be added
                // again after a failed setup.
                resourceSet.remove(resourcePath);
                failure.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Implements a Evdador Reaction framework threadable object which performs
     * a blocking setup of a resource handler object.
     */
    private class ResourceHandlerSetupTask implements Threadable<String, ResourceHandler> {

        /*
         * (non-Javadoc)
         *
         * @see
         * com.evdador.reaction.Threadable#run(java.lang.Object)
         */
        @Override
        public ResourceHandler run(String resourcePath) throws Exception {
            // This runs on a reactor thread and may block. An invalid path throws here, which
            // fails the deferred and triggers onErrback for console adds.
            String[] resourcePathSegments = getResourcePathSegments(resourcePath);
            // The stash id is the prefix plus each segment after a dot, so "/sensors/temp" becomes
            // "user.data.sensors.temp". removeResource rebuilds this id the same way to invalidate
            // the data, so both builders must stay in step or removed resources leave their stored
            // data behind.
            StringBuffer buffer = new StringBuffer(RESOURCE_STASH_ID_PREFIX);
            for (String segment : resourcePathSegments) {
                buffer.append('.').append(segment);
            }
            String stashId = buffer.toString();
            // The handler is fully set up from its stash id before it is added to the server, so
            // the server never exposes a handler that is not yet set up.
            HttpResourceHandler handler =
                    new HttpResourceHandler(reactor, stashService, cborBaseService);
            handler.setup(stashId);
            iotServer.addResourceHandler(resourcePathSegments, handler);
            return handler;
        }
    }
}

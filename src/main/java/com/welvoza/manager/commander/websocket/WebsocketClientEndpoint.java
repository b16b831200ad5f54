/*
 * Registers this worker with the server over HTTP, advertising capabilities read from a JSON file,
 * then opens a websocket, sends a login message carrying the token from the registration and
 * passes each incoming text message to a handler. The constructor calls login, which runs the
 * whole sequence. The container calls onOpen, which stores the session that sendMessage uses, and
 * onClose, which clears it and calls login again. A failed connection starts a retry loop that
 * pauses five seconds between attempts, coordinated through the connected and retrying fields.
 */
package com.welvoza.manager.commander.websocket;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.ManagerBotCommandListener;
import com.welvoza.manager.commander.utils.LogUtils;
import com.welvoza.manager.commander.utils.ManagerConfigUtils;
import com.welvoza.manager.commander.utils.ManagerEventProcessor;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.promind.adapter.facade.domain.module_1_1.worker.workerjobtype.WorkerJobType;
import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.apps.workerapp.CockpitWorkerMessage;
import io.promind.adapter.facade.model.apps.workerapp.CockpitWorkerRegistration;
import io.promind.adapter.facade.model.manager.CockpitManagerAdapter;
import io.promind.adapter.facade.model.manager.CockpitManagerConfig;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitRestResponse;
import io.promind.communication.http.CockpitHttpClient;
import io.promind.logging.model.Audience;
import io.promind.logging.model.Severity;
import io.promind.logging.model.Status;
import io.promind.utils.FileUtils;
import io.promind.utils.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Map;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The container calls onOpen, onMessage and onClose on the instance that login passes to
 * connectToServer.
 */
@ClientEndpoint
public class WebsocketClientEndpoint {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebsocketClientEndpoint.class);

    /**
     * Null until onOpen runs and again after onClose; sendMessage needs it set.
     */
    Session userSession = null;
    private ConsoleParams params;

    /**
     * Set by the constructor; onMessage drops messages while it is null.
     */
    private MessageHandler messageHandler;

    /**
     * Reset to false at the start of every registration attempt and set true only after the
     * websocket connects and the login message is sent; the retry loop ends when it becomes true.
     */
    private boolean connected;

    /**
     * True while the first failed login runs the retry loop, so a nested login that also fails
     * returns after one attempt instead of starting a second loop.
     */
    private boolean retrying;

    public WebsocketClientEndpoint(ConsoleParams params, MessageHandler messageHandler) {
        this.params = params;
        this.messageHandler = messageHandler;
        // Construction blocks in login: it returns once connected, or throws on a capabilities
        // problem at the first attempt.
        login();
    }

    /**
     * Throws RuntimeException when the capabilities file is missing or cannot be processed;
     * otherwise returns once a connection is made or the retry loop stops.
     */
    public void login() {
        Gson gson = GsonCockpit.createDefault();
        CockpitWorkerRegistration authRegister = new CockpitWorkerRegistration();
        String capabilitiesFileLocation = ManagerConfigUtils.getCapabilitiesFile(params);
        CockpitManagerConfig managerCapabilities = new CockpitManagerConfig();
        File capabilitiesFile = new File(capabilitiesFileLocation);
        boolean connectToCockpit365 = true;
        // A missing file is replaced by an empty configuration the user can edit, and no
        // registration is attempted.
        if (!capabilitiesFile.exists()) {
            managerCapabilities.initEmpty();
            FileUtils.dumpStringToFile(gson.toJson(managerCapabilities), capabilitiesFileLocation);
            throw new RuntimeException("Capabilities file was not found. Created a new file at " + capabilitiesFileLocation);
        } else {
            try {
                InputStream is = new FileInputStream(capabilitiesFile);
                String capabilitiesJson = FileUtils.getStreamToString(is);
                // Any exception from here to the end of the adapter loop, including the
                // missing-available one below, is logged and replaced by the generic update
                // message.
                managerCapabilities = gson.fromJson(capabilitiesJson, CockpitManagerConfig.class);
                if (managerCapabilities.getFeatures() != null) {
                    for (Map.Entry<String, CockpitManagerFeature> feature : managerCapabilities.getFeatures()
                        .entrySet()) {
                        if (feature.getValue()
                            .getAvailable() != null) {
                            for (String availableFor : feature.getValue()
                                .getAvailable()) {
                                // Matching ignores case, and values other than the three shown are
                                // skipped; a feature listing "Topic" and "command" is registered
                                // under both job types.
                                switch (availableFor.toLowerCase()) {
                                case "topic":
                                    authRegister.addCapability(WorkerJobType.TOPIC, feature.getKey());
                                    LOGGER.info("with {} capability {} ", WorkerJobType.TOPIC, feature.getKey());
                                    break;
                                case "command":
                                    authRegister.addCapability(WorkerJobType.COMMAND, feature.getKey());
                                    LOGGER.info("with {} capability {} ", WorkerJobType.COMMAND, feature.getKey());
                                    break;
                                case "sensor":
                                    authRegister.addCapability(WorkerJobType.SENSOR, feature.getKey());
                                    LOGGER.info("with {} sensor {} ", WorkerJobType.SENSOR, feature.getKey());
                                    break;
                                }
                            }
                        } else {
                            // A feature with no available list stops the whole login through the
                            // catch below.
                            throw new RuntimeException("Capability " + feature.getKey() + " does not have available assigned."
                                + capabilitiesFileLocation);
                        }
                    }
                } else {
                    LOGGER.warn("No features specified in " + capabilitiesFileLocation);
                }

                if (managerCapabilities.getAdapters() != null) {
                    // Every adapter key is advertised as an ADAPTER capability without further
                    // checks.
                    for (Map.Entry<String, CockpitManagerAdapter> adapter : managerCapabilities.getAdapters()
                        .entrySet()) {
                        authRegister.addCapability(WorkerJobType.ADAPTER, adapter.getKey());
                        LOGGER.info("with {} capability {} ", WorkerJobType.ADAPTER, adapter.getKey());
                    }
                }

            } catch (Exception e) {
                LOGGER.error("Error reading capabilities file: ", e);
                throw new RuntimeException("Please update capabilities in " + capabilitiesFileLocation);
            }
        }
        if (connectToCockpit365) {

            try {
                InetAddress ip;
                String hostname;
                ip = InetAddress.getLocalHost();
                hostname = ip.getHostName();
                // If the local host lookup fails, the registration is sent without an IP address
                // or hostname.
                authRegister.setRegisterFromServerIP(ip.getHostAddress());
                authRegister.setRegisterFromServerHostname(hostname);
            } catch (UnknownHostException e) {
            }

            LOGGER.info("Connecting to Cockpit365 server to register websocket client from {}", params.getPropertiesFile());
            // The configured worker id is both the registration id and the parameter attached to
            // logged events.
            authRegister.setRegisterAsWorkerId(params.getConfigWorker());
            Map<String, Object> messageParams = Maps.newHashMap();
            messageParams.put("workerId", params.getConfigWorker());

            CockpitHttpClient cockpitClient = new CockpitHttpClient(params.getHost(), params.getPort(), params.getProtocol(),
                params.getUsername(), params.getPassword(), params.getScope(), null);

            if (params.getScope() != null) {
                LOGGER.info("Connect via Websocket to {} with user {}#{}", params.getHost(), params.getUsername(), params.getScope());
            } else {
                LOGGER.info("Connect via Websocket to {} with user {}", params.getHost(), params.getUsername());
            }
            String registerUrl = "workerapp/worker/register";
            // The force flag is passed to the register endpoint as a query parameter.
            if (params.isWssforce()) {
                registerUrl += "?force=true";
            }
            CockpitHttpResponse<String> authResponse = cockpitClient.postJson(registerUrl, authRegister);
            Type collectionType = new TypeToken<CockpitRestResponse<CockpitWorkerRegistration>>() {
            }.getType();
            CockpitRestResponse<CockpitWorkerRegistration> authRegisterResponse = null;
            // Only a JSON body is parsed; otherwise authRegisterResponse stays null, an event is
            // logged, and the attempt ends in the retry branch.
            if (JsonUtils.isJson(authResponse.getResult()) == true) {
                authRegisterResponse = gson.fromJson(authResponse.getResult(), collectionType);
            } else {
                if (authResponse.getResult() != null) {
                    LOGGER.warn("Unexpected response: {}", authResponse.getResult());
                    LogUtils.logEvent(params, Audience.TECH, "login",
                        Severity.ERROR, Status.FAILURE_CANCELLED, "WORKER-UNEXPECTEDRESPONSE", "Unexpected response",
                        authResponse.getResult(), messageParams);
                } else {
                    LOGGER.warn("No response");
                    LogUtils.logEvent(params, Audience.TECH, "login",
                        Severity.ERROR, Status.FAILURE_CANCELLED, "WORKER-NORESPONSE", "Login failed - no response",
                        authResponse.getResult(), messageParams);
                }
            }

            connected = false;
            // The websocket needs both HTTP success and a successful parsed response with a
            // result. The onInit events below run whenever the HTTP call succeeds, so they run
            // again on each retry whose registration call succeeds.
            if (authResponse.isSuccess()) {

                ManagerBotCommandListener botListener = null;
                if (authRegisterResponse != null && authRegisterResponse.isSuccess() && authRegisterResponse.getResult() != null) {
                    botListener = new ManagerBotCommandListener();
                    botListener.setParams(params);
                    botListener.setCapability(managerCapabilities);
                    StringBuilder wsURI = new StringBuilder();
                    if (StringUtils.isNotBlank(params.getWssUrl())) {
                        wsURI.append(params.getWssUrl());
                    } else {
                        if (StringUtils.equalsIgnoreCase(params.getProtocol(), "https")) {
                            wsURI.append("wss://");
                        } else {
                            wsURI.append("ws://");
                        }

                        wsURI.append(params.getHost());
                        if (params.getPort() > 0) {
                            wsURI.append(":" + params.getPort());
                        }
                        wsURI.append(params.getContextPath());
                        wsURI.append("/ws");
                    }
                    WebSocketContainer container = ContainerProvider.getWebSocketContainer();
                    try {
                        LOGGER.info("WS Connect to: {}", wsURI.toString());
                        // Passing this makes the container call onOpen, which stores the session
                        // that sendMessage uses for the login message.
                        container.connectToServer(this, new URI(wsURI.toString()));
                        // The login message carries the token returned by the registration;
                        // connected stays false if anything here throws.
                        CockpitWorkerMessage loginMessage = new CockpitWorkerMessage();
                        loginMessage.setMessageId("login");
                        loginMessage.addParam("authtoken", authRegisterResponse.getResult()
                            .getToken());
                        addMessageHandler(messageHandler);
                        String authMessageJson = gson.toJson(loginMessage);
                        sendMessage(authMessageJson);
                        connected = true;
                    } catch (Exception e) {
                        LOGGER.error("Error when connecting to Cockpit365: {}", e);
                    }
                } else {
                    LOGGER.error("Error when establishing Websocket connection to Cockpit365");
                }

                if (managerCapabilities.getFeatures() != null) {
                    for (Map.Entry<String, CockpitManagerFeature> feature : managerCapabilities.getFeatures()
                        .entrySet()) {
                        if (feature.getValue()
                            .getOnInit() != null) {
                            ManagerEventProcessor.processEvent(feature.getValue(), feature.getValue()
                                .getOnInit(), params, feature.getKey(), null, null, null, null, null);
                        }
                    }
                }
            }
            // Retry the whole registration after a pause when no connection was established
            if (connected == false) {
                try {
                    // Logs the server's own response text when there is one. Otherwise the reason
                    // names which part is missing: the whole response, the result with a blank
                    // message, the result with a message, or the response inside the result.
                    if (authRegisterResponse != null && authRegisterResponse.getResult() != null
                        && authRegisterResponse.getResult()
                            .getResponse() != null) {
                        LOGGER.warn("{} - waiting for 5 seconds", authRegisterResponse.getResult()
                            .getResponse());
                    } else {
                        StringBuilder reason = new StringBuilder();
                        if (authRegisterResponse == null) {
                            reason.append("Server response was null.");
                        }
                        if (authRegisterResponse != null && authRegisterResponse.getResult() == null
                            && StringUtils.isBlank(authRegisterResponse.getMessage())) {
                            reason.append("No server response.");
                        }
                        if (authRegisterResponse != null && authRegisterResponse.getResult() == null
                            && !StringUtils.isBlank(authRegisterResponse.getMessage())) {
                            reason.append("Server response was: " + authRegisterResponse.getMessage());
                        }
                        if (authRegisterResponse != null && authRegisterResponse.getResult() != null
                            && authRegisterResponse.getResult()
                                .getResponse() == null) {
                            reason.append("Server response result response was null.");
                        }

                        LOGGER.warn("Connection failed (reason: {}) - waiting for 5 seconds", reason);
                    }

                    // Each retry re-runs the whole login, rereading the capabilities file and
                    // registering again, until a websocket connection is made. Only the first
                    // failed login retries, in a loop, so the stack does not grow with the
                    // attempts; a retry that throws is logged and tried again.
                    if (!retrying) {
                        retrying = true;
                        try {
                            // Each nested login updates the same connected field. Because retrying
                            // is already true there, a failing nested call returns here for the
                            // next pause.
                            while (!connected) {
                                Thread.sleep(5000);
                                try {
                                    login();
                                } catch (Exception e) {
                                    LOGGER.error("Fatal error when connecting to Cockpit365: {}", e);
                                }
                            }
                        } finally {
                            // Clearing the flag lets a later failure, such as one after onClose,
                            // start a new loop.
                            retrying = false;
                        }
                    }
                } catch (Exception e) {
                    // An interrupted wait is logged here and ends the retries.
                    LOGGER.error("Fatal error when connecting to Cockpit365: {}", e);
                }
            }
        }

    }

    @OnOpen
    public void onOpen(Session userSession) {
        LOGGER.info("Init websocket session");
        this.userSession = userSession;
        LOGGER.info("Session open: {}", this.userSession.isOpen());
    }

    @OnClose
    public void onClose(Session userSession, CloseReason reason) {
        // Clearing the session and calling login re-registers and reconnects on this callback's
        // thread, blocking it until a connection is made or the retries stop. Capability errors
        // thrown by login propagate out of this callback.
        LOGGER.info("Closed Websocket session {} due to {}", userSession.getRequestURI(), reason.getReasonPhrase());
        this.userSession = null;
        login();
    }

    @OnMessage
    public void onMessage(String message) {
        // Messages arriving while no handler is set are dropped.
        if (this.messageHandler != null) {
            this.messageHandler.handleMessage(message);
        }
    }

    public void addMessageHandler(MessageHandler msgHandler) {
        // login calls this with the current field, so the handler stays whichever was last set.
        this.messageHandler = msgHandler;
    }

    public void sendMessage(String message) {
        // Sending is asynchronous and does not wait for delivery; with no open session,
        // userSession is null and this throws NullPointerException.
        this.userSession.getAsyncRemote()
            .sendText(message);
    }

    /**
     * Callback that receives each text frame from onMessage.
     */
    public static interface MessageHandler {
        public void handleMessage(String message);
    }

}

/* Stand-in for the Linphone SDK's Factory, see README: creates cores, addresses, credentials and holds logging. */
package org.linphone.core;

import android.content.Context;

import gov.nist.javax.sip.address.AddressFactoryImpl;

import java.text.ParseException;

import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;

public class Factory {
    private static Factory instance;
    private final LoggingService loggingService = new LoggingService();
    private final AddressFactory addressFactory = new AddressFactoryImpl();
    private final VideoDefinition[] supportedVideoDefinitions = {
            new VideoDefinition(1280, 720), new VideoDefinition(640, 480), new VideoDefinition(352, 288)};

    public static synchronized Factory instance() {
        if (instance == null) {
            instance = new Factory();
        }
        return instance;
    }

    static void log(LogLevel level, String msg) {
        instance().loggingService.log(level, msg);
    }

    public void setLoggerDomain(String domain) {
        loggingService.domain = domain;
    }

    public void enableLogcatLogs(boolean enable) {
        loggingService.logcatEnabled = enable;
    }

    public void setDebugMode(boolean enable, String tag) {
        loggingService.domain = tag;
        if (enable) {
            loggingService.setLogLevel(LogLevel.Debug);
        }
    }

    public void enableLogCollection(LogCollectionState state) {
        loggingService.collectionEnabled = state != LogCollectionState.Disabled;
    }

    public LoggingService getLoggingService() {
        return loggingService;
    }

    public void setLogCollectionPath(String path) {
        loggingService.collectionPath = path;
    }

    void setLogCollectionPrefix(String prefix) {
        loggingService.collectionPrefix = prefix;
    }

    /**
     * This stub only logs the folder, whereas the SDK keeps its configuration files there.
     */
    public void setConfigDir(String path) {
        log(LogLevel.Debug, "config dir " + path);
    }

    /**
     * This stub ignores factoryPath, whereas the SDK reads default settings from that file.
     */
    public Config createConfigWithFactory(String path, String factoryPath) {
        return new Config(path);
    }

    public Core createCoreWithConfig(Config config, Context context) {
        return new Core(config, context);
    }

    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        return new Core(configPath == null ? null : new Config(configPath), context);
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm,
                                   String domain, String algorithm) {
        // This stub keeps only the username, password and domain and drops userid, ha1, realm and
        // algorithm, unlike the SDK.
        return new AuthInfo(username, passwd, domain);
    }

    /** The parsed address, or null when text is not a SIP URI. */
    public Address createAddress(String text) {
        try {
            javax.sip.address.Address address = addressFactory.createAddress(text);
            return address.getURI() instanceof SipURI ? new Address(address) : null;
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }

    public VideoDefinition[] getSupportedVideoDefinitions() {
        return supportedVideoDefinitions.clone();
    }

    public VideoDefinition createVideoDefinition(int width, int height) {
        return new VideoDefinition(width, height);
    }
}

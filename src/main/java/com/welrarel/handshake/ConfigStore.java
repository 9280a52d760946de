package com.welrarel.handshake;

import com.welrarel.settings.ProxyConfig;

import java.util.Properties;

/**
 * Operator settings beside the account: the number whose calls are not logged, and the ping proxy,
 * when the settings give one.
 */
public class ConfigStore {
    private static ConfigStore instance;
    private String lastNumber;
    private ProxyConfig pingProxy;

    public static synchronized ConfigStore getInstance() {
        if (instance == null) {
            instance = new ConfigStore();
        }
        return instance;
    }

    public void load(Properties settings) {
        String number = settings.getProperty("last_number", "").trim();
        lastNumber = number.isEmpty() ? null : number;
        String pingHost = settings.getProperty("ping_host", "").trim();
        pingProxy = pingHost.isEmpty() ? null : new ProxyConfig(
                Integer.parseInt(settings.getProperty("ping_port_base")),
                Integer.parseInt(settings.getProperty("ping_port_count")),
                Integer.parseInt(settings.getProperty("ping_factor")),
                pingHost);
    }

    public String getLastNumber() {
        return lastNumber;
    }

    public ProxyConfig getPingProxy() {
        return pingProxy;
    }
}

package com.welrarel.settings;

import com.welrarel.sip.AccountInfo;

/**
 * What CallPingTransport needs: the ping proxy and the account it pings for.
 */
public class ConfigBundle {
    private final ProxyConfig config;
    private final AccountInfo info;

    public ConfigBundle(ProxyConfig config, AccountInfo info) {
        this.config = config;
        this.info = info;
    }

    public ProxyConfig getConfig() {
        return config;
    }

    public AccountInfo getInfo() {
        return info;
    }
}

/*
 * Pairs the ping proxy settings with the SIP account in one immutable object, so CallPingTransport
 * gets both through one constructor argument; CallSession builds it only when a ping proxy is
 * configured.
 */
package com.welrarel.settings;

import com.welrarel.sip.AccountInfo;

/**
 * What CallPingTransport needs: the ping proxy and the account it pings for.
 */
public class ConfigBundle {
    private final ProxyConfig proxyConfig;
    private final AccountInfo account;

    public ConfigBundle(ProxyConfig proxyConfig, AccountInfo account) {
        this.proxyConfig = proxyConfig;
        this.account = account;
    }

    public ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    public AccountInfo getAccount() {
        return account;
    }
}

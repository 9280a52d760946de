/*
 * Immutable value holding the ping proxy's host, port range and ping factor, all fixed at
 * construction and only read back through getters.
 */
package com.welrarel.settings;

/**
 * The ping proxy: ports portBase to portBase + portCount - 1 on pingHost, pinged every 4 * pingFactor ms
 * (at most every 2 s).
 */
public class ProxyConfig {
    private final int portBase;
    /**
     * With portBase 5000 and portCount 3 the ports are 5000, 5001 and 5002.
     */
    private final int portCount;
    private final int pingFactor;
    private final String pingHost;

    public ProxyConfig(int portBase, int portCount, int pingFactor, String pingHost) {
        this.portBase = portBase;
        this.portCount = portCount;
        this.pingFactor = pingFactor;
        this.pingHost = pingHost;
    }

    public int getPortBase() {
        return portBase;
    }

    public int getPortCount() {
        return portCount;
    }

    public int getPingFactor() {
        return pingFactor;
    }

    public String getPingHost() {
        return pingHost;
    }
}

package com.welrarel.settings;

import com.welrarel.sip.AccountInfo;

import java.util.Properties;
import java.util.Random;

/**
 * The settings the engine and the tunnel run with: the account and audio values the account screen
 * pushes, and the operator's server settings loaded from the settings resource.
 */
public class AppSettings {
    private static AppSettings instance;

    private String oc = "";
    private String un = "";
    private String pw = "";
    private boolean sm;
    private int mg = 1;
    private float voiceAmplify = 1.0f;
    private String am;
    private boolean agreed;
    private boolean ns;
    private String ec;
    private boolean enabled;
    private String bw;

    private String serverHost;
    private int sipPort;
    private int[] tcpPorts;
    private int tcpMaxSocket;
    private int tcpSwitchCount;
    private int protocol;
    private int mode;
    private int portBase;
    private byte[] proxyServerKey;
    private final Random random = new Random();

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public void load(Properties settings) {
        serverHost = settings.getProperty("server_host");
        sipPort = Integer.parseInt(settings.getProperty("sip_port"));
        String[] ports = settings.getProperty("tcp_ports").split(",");
        tcpPorts = new int[ports.length];
        for (int i = 0; i < ports.length; i++) {
            tcpPorts[i] = Integer.parseInt(ports[i].trim());
        }
        tcpMaxSocket = Integer.parseInt(settings.getProperty("tcp_max_socket"));
        tcpSwitchCount = Integer.parseInt(settings.getProperty("tcp_switch_count"));
        protocol = Integer.parseInt(settings.getProperty("tunnel_protocol"));
        mode = Integer.parseInt(settings.getProperty("tunnel_mode"));
        portBase = Integer.parseInt(settings.getProperty("relay_port_base"));
        String key = settings.getProperty("tunnel_key");
        proxyServerKey = new byte[key.length() / 2];
        for (int i = 0; i < proxyServerKey.length; i++) {
            proxyServerKey[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
        }
    }

    public AccountInfo getAccount() {
        return new AccountInfo(oc, un, pw, "", "");
    }

    public void setOc(String oc) {
        this.oc = oc;
    }

    public void setUn(String un) {
        this.un = un;
    }

    public void setPw(String pw) {
        this.pw = pw;
    }

    public void setSm(boolean sm) {
        this.sm = sm;
    }

    public int getMg() {
        return mg;
    }

    public void setMg(int mg) {
        this.mg = mg;
    }

    public float getVoiceAmplify() {
        return voiceAmplify;
    }

    public void setVoiceAmplify(float voiceAmplify) {
        this.voiceAmplify = voiceAmplify;
    }

    public void setAm(String am) {
        this.am = am;
    }

    public void setAgreed(boolean agreed) {
        this.agreed = agreed;
    }

    public void setNs(boolean ns) {
        this.ns = ns;
    }

    public void setEc(String ec) {
        this.ec = ec;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBw(String bw) {
        this.bw = bw;
    }

    public String getServerHost() {
        return serverHost;
    }

    public int getSipPort() {
        return sipPort;
    }

    public int getTcpMaxSocket() {
        return tcpMaxSocket;
    }

    public int getTcpSwitchCount() {
        return tcpSwitchCount;
    }

    /**
     * 10 is the relay, 13 and above the tunnel; anything else is plain TCP.
     */
    public int getProtocolForNetwork() {
        return protocol;
    }

    public int getMode() {
        return mode;
    }

    public int getPortBase() {
        return portBase;
    }

    public byte[] getProxyServerKey() {
        return proxyServerKey;
    }

    public int getRandomTcpPort() {
        return tcpPorts[random.nextInt(tcpPorts.length)];
    }
}

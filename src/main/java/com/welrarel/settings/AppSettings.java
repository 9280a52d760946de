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

    private String operatorCode = "";
    private String userName = "";
    private String password = "";
    private boolean silentMode;
    private int micGain = 1;
    private float voiceAmplify = 1.0f;
    private String audioMode;
    private boolean autoGain;
    private boolean noiseSuppression;
    private String echoCancel;
    private boolean bandwidthEnabled;
    private String bandwidthOption;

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
        return new AccountInfo(operatorCode, userName, password, "", "");
    }

    public void setOperatorCode(String operatorCode) {
        this.operatorCode = operatorCode;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSilentMode(boolean silentMode) {
        this.silentMode = silentMode;
    }

    public int getMicGain() {
        return micGain;
    }

    public void setMicGain(int micGain) {
        this.micGain = micGain;
    }

    public float getVoiceAmplify() {
        return voiceAmplify;
    }

    public void setVoiceAmplify(float voiceAmplify) {
        this.voiceAmplify = voiceAmplify;
    }

    public void setAudioMode(String audioMode) {
        this.audioMode = audioMode;
    }

    public void setAutoGain(boolean autoGain) {
        this.autoGain = autoGain;
    }

    public void setNoiseSuppression(boolean noiseSuppression) {
        this.noiseSuppression = noiseSuppression;
    }

    public void setEchoCancel(String echoCancel) {
        this.echoCancel = echoCancel;
    }

    public void setBandwidthEnabled(boolean bandwidthEnabled) {
        this.bandwidthEnabled = bandwidthEnabled;
    }

    public void setBandwidthOption(String bandwidthOption) {
        this.bandwidthOption = bandwidthOption;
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

/*
 * Holds the SIP account's username, password and operator code, and gives the operator code as a
 * number; the phone and domain arguments are accepted but not stored.
 */
package com.welrarel.sip;

/**
 * The SIP account. The phone number and domain are not used by the engine.
 */
public class AccountInfo {
    private final String operatorCode;
    private final String username;
    private final String password;

    public AccountInfo(String operatorCode, String username, String password, String phone, String domain) {
        this.operatorCode = operatorCode;
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The operator code as a number; 0 when it is empty or not a number.
     */
    public int getCode() {
        try {
            // Trimming first lets " 12 " parse to 12, while "12a" throws NumberFormatException and
            // yields 0.
            return Integer.parseInt(operatorCode.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

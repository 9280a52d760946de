/*
 * Builds the SIP digest credentials header line for a challenged request, using MD5 as in HTTP
 * digest authentication. HA1 hashes username, realm and password, and HA2 hashes the upper-cased
 * method and the URI. The final response hashes HA1, the nonce and HA2, and also nc, cnonce and
 * qop when the challenge's qop mentions "auth". The result is one header line with no trailing
 * CRLF, so callers append their own line end.
 */
package com.welrarel.sip;

import com.welrarel.util.AudioUtils;
import com.welrarel.util.ByteUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class DigestAuth {
    /**
     * One shared generator for client nonces, so repeated calls do not each create and seed a new
     * one.
     */
    private static final SecureRandom random = new SecureRandom();

    enum AuthType {
        AUTH_TYPE_PROXY_AUTHENTICATION,
        AUTH_TYPE_WWW_AUTHENTICATE
    };

    /**
     * Returns "" instead of throwing when MD5 is unavailable. With qop the header carries nc, qop
     * and cnonce; without it, only username, realm, uri, nonce, algorithm, optional opaque and
     * response. The uri argument is sent as given and is the same string hashed into HA2, so the
     * server recomputes with matching input.
     */
    public static String buildAuthorization(AuthType authType, String method, String realm,
                                            String username, String password, String uri,
                                            String nonce, String qop, String opaque) {

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            String digest;
            String hashInput = username + ":" + realm + ":" + password;
            // getBytes() uses the platform default charset, and the length is a byte count, so
            // non-ASCII passwords hash the bytes of that charset.
            int inputLength = hashInput.getBytes().length;
            // MessageDigest.digest() resets the instance after each result, which lets the same
            // object compute HA1, HA2 and the response in turn.
            messageDigest.update(hashInput.getBytes(), 0, inputLength);
            String HA1 = ByteUtil.toHex(messageDigest.digest());

            hashInput = method.toUpperCase() + ":" + uri;
            inputLength = hashInput.getBytes().length;
            messageDigest.update(hashInput.getBytes(), 0, inputLength);
            String HA2 = ByteUtil.toHex(messageDigest.digest());

            String headerName;

            // contains() also matches lists such as "auth,auth-int", and the qop string is then
            // used as given in both the hash and the header.
            if (qop != null && qop.contains("auth")) {
                // a new client nonce for every response; each nonce is answered once, so nc stays 1
                String cnonce = Long.toHexString(random.nextLong());
                // The "00000001" hashed here must equal the nc= value written into the header
                // below, or the server's check fails.
                hashInput = HA1 + ":" + nonce + ":00000001" +
                        ":" + cnonce + ":" + qop + ":" + HA2;
                inputLength = hashInput.getBytes().length;
                messageDigest.update(hashInput.getBytes(), 0, inputLength);
                digest = ByteUtil.toHex(messageDigest.digest());
                // Only AUTH_TYPE_WWW_AUTHENTICATE yields "Authorization: "; any other value, null
                // included, yields "Proxy-Authorization: ".
                headerName = (authType == AuthType.AUTH_TYPE_WWW_AUTHENTICATE) ? "Authorization: " : "Proxy-Authorization: ";
                StringBuilder stringBuilder = new StringBuilder();
                // The opaque parameter is written only when AudioUtils.isEmpty reports it
                // non-empty, and is then quoted as received.
                stringBuilder.append(headerName).append("DIGEST username=\"").append(username).append("\", ").append("realm=\"")
                        .append(realm).append("\", ").append("uri=\"").append(uri).append("\", ").append("nonce=\"")
                        .append(nonce).append("\", ").append("nc=").append("00000001").append(", ").append("algorithm=MD5, ")
                        .append("qop=").append(qop).append(", ").append(AudioUtils.isEmpty(opaque) ? "" : "opaque=\"" + opaque + "\", ")
                        .append("cnonce=\"").append(cnonce).append("\", ").append("response=\"").append(digest).append("\"");
                return stringBuilder.toString();

            } else {
                //without qop
                hashInput = HA1 + ":" + nonce + ":" + HA2;
                inputLength = hashInput.getBytes().length;
                messageDigest.update(hashInput.getBytes(), 0, inputLength);
                digest = ByteUtil.toHex(messageDigest.digest());
                headerName = (authType == AuthType.AUTH_TYPE_WWW_AUTHENTICATE) ? "Authorization: " : "Proxy-Authorization: ";
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(headerName).append("DIGEST username=\"").append(username).append("\", ").append("realm=\"")
                        .append(realm).append("\", ").append("uri=\"").append(uri).append("\", ").append("nonce=\"")
                        .append(nonce).append("\", ").append("algorithm=MD5, ").append(AudioUtils.isEmpty(opaque) ? "" : "opaque=\"" + opaque + "\", ")
                        .append("response=\"").append(digest).append("\"");
                return stringBuilder.toString();
            }
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            // Callers get an empty string here and still append their CRLF after it.
            return "";
        }
    }
}

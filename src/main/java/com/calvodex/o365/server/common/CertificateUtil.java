/*
 * Builds a signed client assertion for certificate-based token requests. It opens a key store
 * file, takes the first alias holding a private key, and uses that key and its certificate. The
 * header and payload are Base64url-encoded without padding and signed with SHA256withRSA. The
 * result is three dot-separated parts, valid for ten minutes from creation.
 */
package com.calvodex.o365.server.common;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;

public class CertificateUtil {
    private static final Base64.Encoder BASE64URL = Base64.getUrlEncoder().withoutPadding();

    // A JWT for the token URL authURL, signed RS256 with the key of the PKCS#12 file; x5t is the SHA-1 thumbprint.
    public static String getClientAssertion(String authURL, String clientId, String password, String certificatePath)
            throws Exception {
        // A null password stays null and is passed as such to both the key store and the key
        // lookup.
        char[] secret = password == null ? null : password.toCharArray();
        KeyStore keyStore = KeyStore.getInstance(new File(certificatePath), secret);
        String alias = null;
        // Aliases are tried in key store order; the first key entry wins and certificate-only
        // entries are skipped.
        for (String name : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(name)) {
                alias = name;
                break;
            }
        }
        if (alias == null) {
            throw new Exception("No private key in " + certificatePath);
        }
        PrivateKey key = (PrivateKey) keyStore.getKey(alias, secret);
        Certificate certificate = keyStore.getCertificate(alias);

        JSONObject header = new JSONObject().put("alg", "RS256").put("typ", "JWT")
                .put("x5t", BASE64URL.encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())));
        // JWT times are seconds since the epoch; with now = 1000, nbf is 1000 and exp is 1600.
        long now = System.currentTimeMillis() / 1000;
        JSONObject payload = new JSONObject().put("aud", authURL).put("iss", clientId).put("sub", clientId)
                .put("jti", UUID.randomUUID().toString()).put("nbf", now).put("exp", now + 600);
        String content = encode(header) + "." + encode(payload);

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(content.getBytes(StandardCharsets.UTF_8));
        // The signature covers the exact "header.payload" text built above, which is then followed
        // by the signature.
        return content + "." + BASE64URL.encodeToString(signature.sign());
    }

    private static String encode(JSONObject json) {
        return BASE64URL.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }
}

// Stand-in for the device's key-attestation service (com.samsung.android.security.keystore): key
// pairs are made with the JDK and kept in memory, and there is no attestation authority, so the
// certificate chain of a key is empty.
package com.samsung.android.security.keystore;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AttestationUtils {
    private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    public Key getKey(String alias) {
        KeyPair keyPair = KEYS.get(alias);
        return keyPair == null ? null : keyPair.getPrivate();
    }

    public void generateKeyPair(AttestParameterSpec spec) {
        try {
            KEYS.put(spec.getAlias(), KeyPairGenerator.getInstance(spec.getAlgorithm()).generateKeyPair());
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    public Certificate[] getCertificateChain(String alias) {
        if (!KEYS.containsKey(alias)) {
            throw new ProviderException("No key under " + alias);
        }
        return new Certificate[0];
    }
}

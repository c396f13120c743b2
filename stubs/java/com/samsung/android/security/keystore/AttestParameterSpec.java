// Stand-in for the device's key-attestation parameters (com.samsung.android.security.keystore), a
// device service that can't be had here; written from its callers.
package com.samsung.android.security.keystore;

import android.security.keystore.KeyGenParameterSpec;

/**
 * Keeps only the alias and algorithm; the builder ignores the challenge, key spec and attestation
 * flag it is given.
 */
public final class AttestParameterSpec {
    private final String alias;
    private final String algorithm;

    private AttestParameterSpec(String alias, String algorithm) {
        this.alias = alias;
        this.algorithm = algorithm;
    }

    public String getAlias() {
        return alias;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public static final class Builder {
        private final String alias;
        private String algorithm;

        public Builder(String alias, byte[] challenge) {
            this.alias = alias;
        }

        public Builder setAlgorithm(String algorithm) {
            this.algorithm = algorithm;
            return this;
        }

        public Builder setKeyGenParameterSpec(KeyGenParameterSpec spec) {
            return this;
        }

        public Builder setDeviceAttestation(boolean deviceAttestation) {
            return this;
        }

        public AttestParameterSpec build() {
            return new AttestParameterSpec(alias, algorithm);
        }
    }
}

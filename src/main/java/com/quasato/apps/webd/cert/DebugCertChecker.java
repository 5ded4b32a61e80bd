package com.quasato.apps.webd.cert;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

/**
 * Tells whether the debug CA certificate in assets/debugcert.cer is among the device's trusted CA
 * certificates.
 */
public class DebugCertChecker {
    private final Context context;

    public DebugCertChecker(Context context) {
        this.context = context;
    }

    /**
     * False where the AndroidCAStore key store or the asset cannot be read.
     */
    public boolean isCertificateInstalled() {
        try {
            Certificate debugCert;
            InputStream in = context.getAssets().open("debugcert.cer");
            try {
                debugCert = CertificateFactory.getInstance("X.509").generateCertificate(in);
            } finally {
                in.close();
            }
            KeyStore caStore = KeyStore.getInstance("AndroidCAStore");
            caStore.load(null, null);
            Enumeration<String> aliases = caStore.aliases();
            while (aliases.hasMoreElements()) {
                if (debugCert.equals(caStore.getCertificate(aliases.nextElement()))) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}

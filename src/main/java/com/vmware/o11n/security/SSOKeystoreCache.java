package com.vmware.o11n.security;

import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * The solution user's private key and certificate: the first key entry of the SSO keystore file.
 * The file is read again when its path or its modification time changes.
 */
public final class SSOKeystoreCache {

    private static final SSOKeystoreCache INSTANCE = new SSOKeystoreCache();

    private File file;
    private long lastModified;
    private PrivateKey key;
    private X509Certificate certificate;
    private Exception failure;

    private SSOKeystoreCache() {}

    public static SSOKeystoreCache getInstance() {
        return INSTANCE;
    }

    public synchronized PrivateKey getSSOKey() {
        reloadIfChanged();
        return key;
    }

    public synchronized X509Certificate getSSOCertificate() {
        reloadIfChanged();
        return certificate;
    }

    /**
     * The keystore file's modification time, 0 when it does not exist.
     */
    public long getLastModifiedTime() {
        return keystoreFile().lastModified();
    }

    private static File keystoreFile() {
        return new File(System.getProperty("com.vmware.o11n.sso.keystore",
                System.getProperty("server.home.dir", "./") + "/conf/security/sso-solution.p12"));
    }

    /**
     * Throws an unchecked exception naming the file when it is missing, unreadable or holds no
     * key entry.
     */
    private void reloadIfChanged() {
        File current = keystoreFile();
        if (!current.equals(file) || current.lastModified() != lastModified) {
            file = current;
            lastModified = current.lastModified();
            key = null;
            certificate = null;
            failure = null;
            try {
                char[] password = System.getProperty("com.vmware.o11n.sso.keystore.password", "changeit")
                        .toCharArray();
                KeyStore keyStore = KeyStore.getInstance(current, password);
                for (String alias : Collections.list(keyStore.aliases())) {
                    if (keyStore.isKeyEntry(alias)) {
                        key = (PrivateKey) keyStore.getKey(alias, password);
                        certificate = (X509Certificate) keyStore.getCertificate(alias);
                        break;
                    }
                }
                if (key == null) {
                    failure = new IllegalStateException("no key entry");
                }
            } catch (Exception e) {
                failure = e;
            }
        }
        if (failure != null) {
            throw new IllegalStateException("Cannot read the SSO keystore " + file + ": " + failure.getMessage(),
                    failure);
        }
    }
}

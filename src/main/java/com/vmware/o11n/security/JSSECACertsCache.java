package com.vmware.o11n.security;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The trusted certificates of the JSSE trust store file, read again when its path or its
 * modification time changes.
 */
public final class JSSECACertsCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(JSSECACertsCache.class);

    private static final JSSECACertsCache INSTANCE = new JSSECACertsCache();

    private File file;
    private long lastModified;
    /** Null when the trust store cannot be read. */
    private KeyStore keyStore;
    private X509Certificate[] certificates = new X509Certificate[0];

    private JSSECACertsCache() {}

    public static JSSECACertsCache getInstance() {
        return INSTANCE;
    }

    /**
     * The trusted certificates; none when the trust store cannot be read.
     */
    public synchronized X509Certificate[] getCertificates() {
        reloadIfChanged();
        return certificates.clone();
    }

    /**
     * The alias the certificate is stored under in the trust store, or null.
     */
    public synchronized String getCertificateAlias(Certificate certificate) throws KeyStoreException {
        reloadIfChanged();
        if (keyStore == null) {
            throw new KeyStoreException("Cannot read the trust store " + file);
        }
        return keyStore.getCertificateAlias(certificate);
    }

    /**
     * The trust store file's modification time, 0 when it does not exist.
     */
    public long getLastModifiedTime() {
        return trustStoreFile().lastModified();
    }

    private static File trustStoreFile() {
        return new File(System.getProperty("javax.net.ssl.trustStore",
                System.getProperty("java.home") + "/lib/security/cacerts"));
    }

    private void reloadIfChanged() {
        File current = trustStoreFile();
        if (current.equals(file) && current.lastModified() == lastModified) {
            return;
        }
        file = current;
        lastModified = current.lastModified();
        keyStore = null;
        certificates = new X509Certificate[0];
        try {
            KeyStore store = KeyStore.getInstance(current,
                    System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray());
            List<X509Certificate> trusted = new ArrayList<X509Certificate>();
            for (String alias : Collections.list(store.aliases())) {
                Certificate certificate = store.getCertificate(alias);
                if (store.isCertificateEntry(alias) && certificate instanceof X509Certificate) {
                    trusted.add((X509Certificate) certificate);
                }
            }
            keyStore = store;
            certificates = trusted.toArray(new X509Certificate[0]);
        } catch (Exception e) {
            LOGGER.warn("Cannot read the trust store " + current + ": " + e.getMessage());
            LOGGER.trace(e.getMessage(), e);
        }
    }
}

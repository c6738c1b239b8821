package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Singleton factory that produces an SSLContext/X509TrustManager pair built
 * from user-provided CA certificates named by {@code proxyCaCertificate} in
 * {@code browserstack.yml} (or the {@code BROWSERSTACK_EXTRA_CA_CERTS} env
 * var). When configured, the custom certs are MERGED with the JVM default
 * trust store so public CAs remain trusted.
 */
public final class SslContextFactory {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(SslContextFactory.class);

    private SslContextFactory() {
    }

    /**
     * Double-checked locking: volatile fields make the results written under the lock visible to
     * threads that read initialized without locking.
     */
    private static volatile boolean initialized = false;
    private static volatile SSLContext sslContext = null;
    private static volatile X509TrustManager trustManager = null;

    /**
     * @return a configured SSLContext when {@code proxyCaCertificate} (or
     * the env-var override) is set and loadable; {@code null} otherwise so
     * callers can fall back to the JVM default trust store.
     */
    public static SSLContext buildIfConfigured() {
        initialize();
        return sslContext;
    }

    /**
     * @return the X509TrustManager matching the {@link #buildIfConfigured()}
     * SSLContext (i.e. the merged JVM defaults + customer CA trust manager
     * when configured), or {@code null} when falling back to the JVM
     * default.
     */
    public static X509TrustManager getTrustManager() {
        initialize();
        return trustManager;
    }

    private static void initialize() {
        // Initialisation runs at most once; later config or env changes are not picked up.
        if (initialized) return;
        synchronized (SslContextFactory.class) {
            if (initialized) return;
            try {
                // Only a configured cert should replace the trust manager.
                // When proxyCaCertificate is absent, the JVM's default trust
                // anchors are kept.
                String certPath = resolveCertPath();
                if (certPath != null && !certPath.isEmpty()) {
                    loadCustomCertificates(certPath);
                } else {
                    logger.debug("[SslContextFactory] No proxyCaCertificate configured; using JVM default trust store.");
                }
            } catch (Throwable t) {
                sslContext = null;
                trustManager = null;
                logger.warn("[SslContextFactory] Unexpected error initializing custom SSL context; falling back to JVM default trust store. Error: {}", t.toString());
            } finally {
                // Set in finally so a failed attempt is not retried and callers keep getting null.
                initialized = true;
            }
        }
    }

    private static String resolveCertPath() {
        // The environment variable takes precedence over the yml setting; both are trimmed, and
        // blank values count as unset.
        String envVar = System.getenv("BROWSERSTACK_EXTRA_CA_CERTS");
        if (envVar != null && !envVar.trim().isEmpty()) {
            logger.debug("[SslContextFactory] Using cert path from env {} = {}", "BROWSERSTACK_EXTRA_CA_CERTS", envVar);
            return envVar.trim();
        }
        try {
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            if (config != null) {
                String yamlCert = config.getProxyCaCertificate();
                if (yamlCert != null && !yamlCert.trim().isEmpty()) {
                    logger.debug("[SslContextFactory] Using cert path from browserstack.yml proxyCaCertificate = {}", yamlCert);
                    return yamlCert.trim();
                }
            }
        } catch (Throwable t) {
            logger.debug("[SslContextFactory] Could not read BrowserStackConfig.proxyCaCertificate ({}); ignoring.", t.toString());
        }
        return null;
    }

    private static void loadCustomCertificates(String certPath) {
        File certFile = new File(certPath);
        if (!certFile.exists() || !certFile.isFile()) {
            logger.warn("[SslContextFactory] proxyCaCertificate path '{}' does not exist or is not a regular file. Falling back to JVM default trust store.", certPath);
            return;
        }
        if (!certFile.canRead()) {
            logger.warn("[SslContextFactory] proxyCaCertificate path '{}' is not readable. Falling back to JVM default trust store.", certPath);
            return;
        }

        Collection<? extends Certificate> customCerts;
        try (InputStream fis = Files.newInputStream(certFile.toPath())) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            customCerts = cf.generateCertificates(fis);
        } catch (Throwable t) {
            logger.warn("[SslContextFactory] Failed to parse proxyCaCertificate at '{}' as X.509 PEM. Falling back to JVM default trust store. Error: {}", certPath, t.toString());
            return;
        }
        // Any early return leaves sslContext and trustManager null, which means the JVM default
        // trust store is used.
        if (customCerts == null || customCerts.isEmpty()) {
            logger.warn("[SslContextFactory] No X.509 certificates found in '{}'. Falling back to JVM default trust store.", certPath);
            return;
        }

        try {
            // Step 1: harvest the JVM's default trust anchors so we can
            // preserve trust for public CAs even after we install a custom
            // TrustManagerFactory below.
            TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory load the JVM's default trust anchors.
            defaultTmf.init((KeyStore) null);
            X509TrustManager jvmDefaultTm = findX509TrustManager(defaultTmf);
            if (jvmDefaultTm == null) {
                logger.warn("[SslContextFactory] JVM default TrustManagerFactory returned no X509TrustManager; falling back to JVM default trust store.");
                return;
            }

            // Step 2: build a merged KeyStore containing every JVM default
            // CA cert + the customer-provided CAs. Empty initial KeyStore +
            // explicit setCertificateEntry calls keeps alias namespaces
            // distinct between defaults and customer certs.
            KeyStore merged = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) is needed to initialise an empty KeyStore before any entries can be
            // set.
            merged.load(null, null);
            int i = 0;
            for (X509Certificate defaultCa : jvmDefaultTm.getAcceptedIssuers()) {
                // The prefixes keep aliases unique, e.g. default-0..default-N and
                // browserstack-custom-ca-0..; reusing an alias would overwrite an earlier entry.
                merged.setCertificateEntry("default-" + (i++), defaultCa);
            }
            int j = 0;
            for (Certificate customCert : customCerts) {
                merged.setCertificateEntry("browserstack-custom-ca-" + (j++), customCert);
            }

            logger.debug("[SslContextFactory] Merged {} JVM default CA(s) + {} customer cert(s) from '{}' into trust store.",
                    jvmDefaultTm.getAcceptedIssuers().length, j, certPath);

            // Step 3: re-init a TrustManagerFactory with the merged KeyStore
            // so the resulting trust manager trusts both default and custom
            // anchors.
            TrustManagerFactory mergedTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            mergedTmf.init(merged);
            X509TrustManager mergedTm = findX509TrustManager(mergedTmf);
            if (mergedTm == null) {
                logger.warn("[SslContextFactory] Merged TrustManagerFactory returned no X509TrustManager; falling back to JVM default trust store.");
                return;
            }

            // The context is pinned to TLSv1.2; it has no key managers, so it cannot present a
            // client certificate.
            SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            ctx.init(null, new TrustManager[]{mergedTm}, null);
            // The trust manager is assigned before the context, and both only after init succeeds,
            // so they are set as a pair or not at all.
            trustManager = mergedTm;
            sslContext = ctx;
        } catch (Throwable t) {
            sslContext = null;
            trustManager = null;
            logger.warn("[SslContextFactory] Failed to build merged trust manager / SSLContext; falling back to JVM default trust store. Error: {}", t.toString());
        }
    }

    private static X509TrustManager findX509TrustManager(TrustManagerFactory tmf) {
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        return null;
    }
}

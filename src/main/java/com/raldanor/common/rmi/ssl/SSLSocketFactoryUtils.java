/*
 * Builds one process-wide SSL socket factory from a keystore and a truststore named by properties,
 * then caches it together with its SSLContext. getSSLSocketFactory is the entry point: it creates
 * the log, loads the trust managers and then the key managers, and initialises the context. The
 * private helpers read the shared log, so they only work after that method has set it.
 * getSSLServerSocketFactory returns a server factory from the same context, so servers and clients
 * use the same keys and trust.
 */
package com.raldanor.common.rmi.ssl;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

public final class SSLSocketFactoryUtils {

    private static final String EF_KEY_STORE_TYPE_DEFAULT = "JKS";

    private static final String EF_KEY_STORE_PASSWORD_DEFAULT = "changeit";

    private static final String EF_TRUST_STORE_TYPE_DEFAULT = "JKS";

    private static final String EF_TRUST_STORE_PASSWORD_DEFAULT = "changeit";

    /**
     * Null until the first successful build; after that, every call returns this instance.
     */
    private static SSLSocketFactory socketFactory = null;

    /**
     * Kept so the server socket factory comes from the same initialised context as the client
     * factory.
     */
    private static SSLContext sslContext = null;
    /**
     * Assigned only in getSSLSocketFactory, before any helper that logs is called.
     */
    private static Log itsLog;

    private SSLSocketFactoryUtils() {
        super();
    }

    private static KeyStore getStore(String ks_file, String ks_pwd, String ks_type) throws IOException, GeneralSecurityException {

        if (itsLog.isInfoEnabled()) {
            itsLog.info("Reading key- or truststore '" + ks_file + "' (type: " + ks_type + ").");
        }
        if (itsLog.isDebugEnabled()) {
            itsLog.debug("Using password: ********");
        }

        // The finally block closes the stream even when load throws, for example on a wrong
        // password or store type.
        final FileInputStream fis = new FileInputStream(ks_file);
        try {
            final KeyStore ks = KeyStore.getInstance(ks_type);
            ks.load(fis, ks_pwd.toCharArray());
            return ks;
        } finally {
            fis.close();
        }
    }

    private static KeyManager[] getKeyManagers() throws IOException,
                                                GeneralSecurityException {

        String alg = Utils.getProperty("EF_KEY_STORE_ALGORITHM");
        if (Utils.isVoid(alg)) {
            alg = KeyManagerFactory.getDefaultAlgorithm();
        }

        if (itsLog.isInfoEnabled()) {
            itsLog.info("Using keystore algorith: " + alg);
        }

        final KeyManagerFactory kmFact = KeyManagerFactory.getInstance(alg);

        // Loading fails with KeyStoreException when no keystore path is set; the caller rewraps
        // that exception as an IOException.
        String ks_file = Utils.expand(Utils.getProperty("EF_KEY_STORE"));
        if (Utils.isVoid(ks_file)) {
            itsLog.fatalError("No keystore file specified. A value for the " +
                    "EF_KEY_STORE" +
                    " parameter must be specified.");
            throw new KeyStoreException("No keystore file specified, " +
                    "please set the " +
                    "EF_KEY_STORE" + " parameter.");
        }

        String ks_pwd = Utils.getProperty("EF_KEY_STORE_PASSWORD");
        if (Utils.isVoid(ks_pwd)) {
            ks_pwd = EF_KEY_STORE_PASSWORD_DEFAULT;
        }

        String ks_type = Utils.getProperty("EF_KEY_STORE_TYPE");
        if (Utils.isVoid(ks_type)) {
            ks_type = EF_KEY_STORE_TYPE_DEFAULT;
        }

        KeyStore ks = getStore(ks_file, ks_pwd, ks_type);

        String keyAlias = Utils.getProperty("EF_KEY_ALIAS");
        if (Utils.isVoid(keyAlias)) {
            // A blank alias becomes null, meaning no key is chosen and the factory's key managers
            // are returned unwrapped.
            keyAlias = null;
        } else if (itsLog.isInfoEnabled()) {
            itsLog.info("Using key alias: " + keyAlias);
        }

        // Checked before init so a wrong alias fails with an IOException naming the property, and
        // the caller does not catch or rewrap it.
        if (keyAlias != null && !ks.isKeyEntry(keyAlias)) {
            itsLog.fatalError("Alias name " + keyAlias +
                    " does not identify a key entry, " +
                    "a valid value for " +
                    "the " + "EF_KEY_ALIAS" +
                    " parameter must be specified.");
            throw new IOException("Alias name " + keyAlias +
                    " does not identify a key entry, please modify " +
                    "the " + "EF_KEY_ALIAS" + " parameter.");
        }

        // The store password also serves as the password for the private keys.
        kmFact.init(ks, ks_pwd.toCharArray());

        KeyManager[] kms = kmFact.getKeyManagers();
        if (keyAlias != null) {
            // JKS keystores don't like uppercase characters in alias names...
            if (EF_KEY_STORE_TYPE_DEFAULT.equals(ks_type)) {
                // Lowercased only when the type is exactly "JKS". For example, "MyKey" becomes
                // "mykey", but with a configured type of "jks" the alias stays as given.
                keyAlias = keyAlias.toLowerCase();
            }
            for (int i = 0; i < kms.length; i++) {
                // Each array entry is replaced in place by a wrapper that carries the chosen
                // alias.
                kms[i] = new EFKeyManager((X509KeyManager) kms[i], keyAlias);
            }
            return kms;
        }
        return kms;
    }

    private static TrustManager[] getTrustManagers() throws IOException,
                                                    GeneralSecurityException {

        String alg = Utils.getProperty("EF_TRUST_STORE_ALGORITHM");
        if (Utils.isVoid(alg)) {
            alg = KeyManagerFactory.getDefaultAlgorithm();
        }

        if (itsLog.isInfoEnabled()) {
            itsLog.info("Using truststore algorith: " + alg);
        }

        final TrustManagerFactory tmFact = TrustManagerFactory.getInstance(alg);

        String ks_file = Utils.expand(Utils.getProperty("EF_TRUST_STORE"));
        if (Utils.isVoid(ks_file)) {
            itsLog.fatalError("No truststore file specified. " +
                    "A value for the " + "EF_TRUST_STORE" +
                    " parameter must be specified.");
            throw new KeyStoreException("No truststore file specified, " +
                    "please set the " +
                    "EF_TRUST_STORE" + " parameter.");
        }

        String ks_pwd = Utils.getProperty("EF_TRUST_STORE_PASSWORD");
        if (Utils.isVoid(ks_pwd)) {
            ks_pwd = EF_TRUST_STORE_PASSWORD_DEFAULT;
        }

        String ks_type = Utils.getProperty("EF_TRUST_STORE_TYPE");
        if (Utils.isVoid(ks_type)) {
            ks_type = EF_TRUST_STORE_TYPE_DEFAULT;
        }

        KeyStore ts = getStore(ks_file, ks_pwd, ks_type);

        // The certificates in the truststore decide which peers the context accepts.
        tmFact.init(ts);

        TrustManager[] tms = tmFact.getTrustManagers();

        return tms;

    }

    /**
     * Synchronized so only one thread builds the factory. If building throws, nothing is cached
     * and the next call tries again.
     */
    public static synchronized SSLSocketFactory getSSLSocketFactory() throws IOException {
        if (socketFactory != null) {
            if (itsLog.isDebugEnabled()) {
                itsLog.debug("Returning the pre-built SSLSocketFactory");
            }
            return socketFactory;
        }

        itsLog = LogFactory.getLog(SSLSocketFactoryUtils.class);
        
        try {
            if (itsLog.isDebugEnabled()) {
                itsLog.debug("Creating the SSL context");
            }

            final SSLContext context = SSLContext.getInstance("SSL");

            // Trust managers load before key managers, so a truststore problem is reported first.
            TrustManager[] tms = getTrustManagers();
            KeyManager[] kms = getKeyManagers();
            context.init(kms, tms, new SecureRandom());

            // Both fields are set only after context.init succeeds, so a half-built context is
            // never cached.
            socketFactory = context.getSocketFactory();
            sslContext = context;
            if (itsLog.isDebugEnabled()) {
                itsLog.debug("SSLSocketFactory built successfully");
            }
            return socketFactory;

        } catch (final GeneralSecurityException e) {
            itsLog.fatalError("GeneralSecurityException trying to initializing " +
                        "the SSLSocketFactory.", e);
            // The cause is attached because this method declares only IOException.
            final IOException ioe = new IOException("Error while initializing " +
                    "RMI/SSL: " +
                    e.getLocalizedMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * Returns the server socket factory of the same SSL context as {@link #getSSLSocketFactory()}.
     */
    public static synchronized SSLServerSocketFactory getSSLServerSocketFactory() throws IOException {
        // Called for its side effect, so sslContext is non-null before it is used on the next
        // line.
        getSSLSocketFactory();
        return sslContext.getServerSocketFactory();
    }
}

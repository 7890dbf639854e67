/*
 * Builds one shared TLS socket factory whose certificate checks are handed to the platform's
 * default X.509 trust manager. getInstance creates it on the first call. The constructor puts the
 * forwarding trust manager into a TLS SSLContext. Every createSocket overload and cipher-suite
 * query then goes to that context's socket factory. getTrustManager returns the same forwarding
 * manager, so a caller that needs both a factory and its trust manager gets the pair actually
 * installed.
 */
package net.belvavio.browser.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS socket factory whose trust manager checks certificate chains with the platform's default
 * trust manager.
 */
public class TrustAllManagers extends SSLSocketFactory {
    private static TrustAllManagers instance;
    /**
     * Field initializers run in declaration order before the constructor body, so this is set
     * before trustManager forwards to it and before the context is built.
     */
    private final X509TrustManager systemTrustManager = platformTrust();
    /**
     * Passes client checks, server checks and the accepted-issuer list unchanged to the platform
     * manager. A failed check throws its CertificateException back to the handshake.
     */
    private final X509TrustManager trustManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            systemTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            systemTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return systemTrustManager.getAcceptedIssuers();
        }
    };
    private final SSLSocketFactory delegate;

    private TrustAllManagers() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null random source make the context use its defaults, so
            // only the forwarding trust manager is custom.
            context.init(null, new TrustManager[]{trustManager}, null);
            delegate = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // An algorithm or init failure becomes an unchecked exception, so getInstance either
            // returns a working factory or throws.
            throw new IllegalStateException(e);
        }
    }

    private static X509TrustManager platformTrust() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted certificates.
            factory.init((KeyStore) null);
            // Takes the first manager the factory returns and casts it to the X.509 interface.
            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls build
     * only one factory.
     */
    public static synchronized TrustAllManagers getInstance() {
        if (instance == null) instance = new TrustAllManagers();
        return instance;
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}

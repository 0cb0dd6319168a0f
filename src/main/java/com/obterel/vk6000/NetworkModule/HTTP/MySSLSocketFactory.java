/*
 * Builds an Apache HttpClient whose https scheme uses an SSLContext with a trust manager that
 * checks nothing, paired with a host name verifier that allows every name. The two createSocket
 * overrides send socket creation through that context rather than the parent's. createMyHttpClient
 * wires the factory into a thread-safe connection manager.
 */
package com.obterel.vk6000.NetworkModule.HTTP;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Apache HttpClient socket factory that accepts the control boxes' self-signed certificates and any
 * host name. createMyHttpClient gives the client the download tasks post their CGI forms with.
 */
public class MySSLSocketFactory extends SSLSocketFactory {
    /**
     * 15 * 1000 milliseconds, used for both the connect timeout and the socket read timeout.
     */
    private static final int TIMEOUT = 15 * 1000;
    /**
     * Field initializers run before the constructor body, so the context exists when init is
     * called. getInstance may throw NoSuchAlgorithmException, which the constructor declares.
     */
    private final SSLContext sslContext = SSLContext.getInstance("TLS");

    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        // The parent is built with the given store only because its constructor needs one. Sockets
        // come from sslContext through the overrides below.
        super(truststore);
        // The check methods return without throwing, which is how a TrustManager accepts a chain.
        // getAcceptedIssuers returns an empty array, not null.
        TrustManager tm = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        // Null key managers and a null SecureRandom make the context use the platform defaults.
        sslContext.init(null, new TrustManager[] { tm }, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // This wraps an already connected plain socket in TLS from the custom context.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        // The socket is returned unconnected; the connection manager connects it later.
        return sslContext.getSocketFactory().createSocket();
    }

    /**
     * A client for http (80) and https (443); a socket timeout surfaces as SocketTimeoutException.
     * Falls back to a plain DefaultHttpClient if the trust-all factory cannot be made.
     */
    public static HttpClient createMyHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) creates an empty, initialised store. KeyStore operations fail on a
            // store that was never loaded.
            trustStore.load(null, null);
            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
            // The thread-safe manager lets several threads share the returned client.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // Any failure while building the trust-all factory falls back to a client with the
            // default scheme registry. That registry uses the standard https socket factory.
            e.printStackTrace();
            return new DefaultHttpClient(params);
        }
    }
}

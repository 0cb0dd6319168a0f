/*
 * Starts an HTTPS server inside the test JVM that answers one path with the given handler, using
 * the key pair from the build's PKCS12 keystore. The caller gets the running server and stops it
 * when done, as GetInfoThreadTest does after each test.
 */
package com.obterel.vk6000.NetworkModule;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A box in the test's own JVM that answers one CGI path: HTTPS on a free loopback port, with the
 * build's self-signed signing key.
 */
public final class SelfSignedBox {

    private SelfSignedBox() {
    }

    /**
     * The keystore path is relative, so tests must run from the directory that holds src. No trust
     * managers or random source are passed, so the TLS context uses the defaults for those. Port 0
     * on the loopback address lets the system pick a free port, which can be read back through
     * getAddress; a backlog of 0 leaves the system default.
     */
    public static HttpsServer start(String path, HttpHandler handler) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("src/build/signing/app.keystore")) {
            keyStore.load(in, "vk6000build".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "vk6000build".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        HttpsServer box = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        box.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        box.createContext(path, handler);
        box.start();
        return box;
    }
}

/*
 * Wraps another SSLSocketFactory so that every socket it hands out is limited to TLS 1.2, 1.1 and
 * 1.0 where the platform supports them. Each createSocket overload forwards to the delegate and
 * passes the result through patch. Cipher-suite queries go straight to the delegate. The static
 * helpers build a factory from a newly initialised TLS context and return the platform's default
 * hostname verifier.
 */
package com.gardavel.car.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory 包装器
 * 使用系统默认的证书校验
 * 只启用 TLS 1.2 / 1.1 / 1.0
 */
public class Tls12SocketFactory extends SSLSocketFactory {

    /**
     * Does the real socket creation; it is set once in the constructor and never replaced.
     */
    private final SSLSocketFactory delegate;

    public Tls12SocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /* ========== 工厂构建 ========== */

    public static SSLSocketFactory createTls12Factory() {
        // Passing null key and trust managers makes the context use the platform defaults; on any
        // failure the default factory is returned unwrapped, so no protocol filtering applies
        // then.
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, new SecureRandom());
            return new Tls12SocketFactory(ctx.getSocketFactory());
        } catch (Exception e) {
            // 失败时退回默认
            return HttpsURLConnection.getDefaultSSLSocketFactory();
        }
    }

    public static HostnameVerifier getDefaultHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    /* ========== 在 socket 层只启用 TLS 1.2 / 1.1 / 1.0 ========== */

    private Socket patch(Socket s) {
        if (s instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) s;
            // Only protocols the socket supports are kept, matched ignoring case: supported
            // {TLSv1, TLSv1.2, TLSv1.3} leaves {TLSv1, TLSv1.2} enabled, dropping TLSv1.3.
            String[] supported = ssl.getSupportedProtocols();
            if (supported != null) {
                List<String> enabled = new ArrayList<String>();
                for (String p : supported) {
                    // 保留 TLS 1.2 / 1.1 / 1.0
                    if ("TLSv1.2".equalsIgnoreCase(p)
                            || "TLSv1.1".equalsIgnoreCase(p)
                            || "TLSv1".equalsIgnoreCase(p)) {
                        enabled.add(p);
                    }
                }
                // If none of the three is supported, the socket keeps its own enabled protocols
                // rather than being given an empty list.
                if (!enabled.isEmpty()) {
                    ssl.setEnabledProtocols(enabled.toArray(new String[enabled.size()]));
                }
            }
        }
        return s;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return patch(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return patch(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return patch(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return patch(delegate.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; autoClose decides whether closing the
        // TLS socket also closes s.
        return patch(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}

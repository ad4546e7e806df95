/*
 * Wraps the platform's default SSL socket factory so that each SSL socket it creates, whether
 * unconnected, layered over an existing socket or opened to a host, has only TLSv1.2 enabled.
 * Cipher suite queries pass straight to the wrapped factory. ApiClient installs it on its OkHttp
 * client.
 */
package net.evvotec.twofactor.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Restricts created SSLSockets to TLS v1.2.
 *
 * @see SSLSocketFactory
 */
public class Tls12SocketFactory extends SSLSocketFactory {
    private SSLSocketFactory delegate;

    public Tls12SocketFactory() {
        try {
            // With null key managers, trust managers and random source, the context uses the
            // platform defaults.
            final SSLContext context = SSLContext.getInstance("TLS");

            context.init(null, null, null);

            this.delegate = context.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            // Checked setup errors become unchecked, so a failed factory throws from its
            // constructor instead of returning.
            throw new RuntimeException(e);
        } catch (KeyManagementException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sockets that are not SSLSockets come back unchanged. For SSL sockets the enabled list is
     * replaced rather than added to, so other protocol versions are off before the socket is
     * handed back.
     */
    private Socket enableTls12(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"});
        }

        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTls12(delegate.createSocket());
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
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }
}

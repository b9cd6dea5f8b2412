/*
 * Each call creates a listening SSL socket on the given port from the factory that
 * SSLSocketFactoryUtils returns, and sets whether clients must present a certificate; equals and
 * hashCode depend only on that setting.
 */
package com.raldanor.common.rmi.ssl;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

import javax.net.ssl.SSLServerSocket;

/**
 * RMI server socket factory that creates SSL server sockets from the shared context in
 * SSLSocketFactoryUtils, optionally requiring the clients to authenticate.
 */
public final class SslRMIServerSocketFactory implements RMIServerSocketFactory {

    private final boolean needClientAuth;

    public SslRMIServerSocketFactory(boolean needClientAuth) {
        this.needClientAuth = needClientAuth;
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        SSLServerSocket serverSocket = (SSLServerSocket) SSLSocketFactoryUtils.getSSLServerSocketFactory()
                .createServerSocket(port);
        // With true, the handshake fails for a client that presents no certificate; with false,
        // such clients can connect.
        serverSocket.setNeedClientAuth(needClientAuth);
        return serverSocket;
    }

    @Override
    public boolean equals(Object obj) {
        // Factories with the same client authentication setting are interchangeable, which lets
        // RMI share one listening port between the objects they export.
        return obj instanceof SslRMIServerSocketFactory
                && ((SslRMIServerSocketFactory) obj).needClientAuth == needClientAuth;
    }

    @Override
    public int hashCode() {
        // Adds 1 when client authentication is needed, so the two kinds of factory hash
        // differently while equal factories hash alike.
        return getClass().hashCode() + (needClientAuth ? 1 : 0);
    }
}

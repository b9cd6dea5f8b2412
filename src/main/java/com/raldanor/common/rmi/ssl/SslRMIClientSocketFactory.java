/*
 * Serializable RMI client socket factory that opens each connection as an SSL socket from the
 * shared factory built by SSLSocketFactoryUtils.
 */
package com.raldanor.common.rmi.ssl;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

public final class SslRMIClientSocketFactory implements RMIClientSocketFactory,
                                           Serializable {
    private static final long serialVersionUID = -8310631444933958385L;

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        SocketFactory sslSocketFactory = SSLSocketFactoryUtils.getSSLSocketFactory();
        SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(host,
                port);
        return sslSocket;
    }

    /**
     * Every instance uses the same shared factory, so equality depends on class alone. hashCode is
     * taken from the class, so it matches for all instances.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if (obj instanceof SslRMIClientSocketFactory) {
            equals = true;
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}

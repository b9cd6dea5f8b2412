/*
 * Applies one shared set of connection parameters to each connection the simple manager hands out:
 * tcpNoDelay as given and stale checking off.
 */
package com.raldanor.common.io;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionParams;

public class EfDownloadConnectionManager extends SimpleHttpConnectionManager {

    private final HttpConnectionParams params = new HttpConnectionParams();

    public EfDownloadConnectionManager(int sendBufferSize, boolean tcpNoDelay) {
        super();

        params.setTcpNoDelay(tcpNoDelay);
        params.setStaleCheckingEnabled(false);
        // Zero or a negative size leaves the send buffer unset.
        if (sendBufferSize > 0) {
            params.setSendBufferSize(sendBufferSize);
        }
    }

    @Override
    public HttpConnection getConnection(final HostConfiguration hostConfiguration) {
        final HttpConnection connection = super.getConnection(hostConfiguration);
        // Reapplied on every call, replacing whatever parameters the connection held.
        connection.setParams(params);
        return connection;
    }
}

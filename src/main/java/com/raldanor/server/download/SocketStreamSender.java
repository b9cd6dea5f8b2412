/*
 * Sends an input stream to the download servlet as a hand-built HTTP/1.0 POST over a raw socket,
 * then reads the servlet's status line to decide whether the transfer succeeded. sendImpl takes
 * host and port from the servlet URL and tunes the socket with setTcpNoDelay and
 * setSendBufferSize. It then writes the header from createPostHeader followed by the whole stream,
 * and only after that reads the response. Buffer sizes and the no-delay flag are looked up from
 * properties on each send. Failures are not thrown: each catch logs and records an error flag and
 * message on the inherited service state.
 */
package com.raldanor.server.download;

import com.raldanor.common.io.NullOutputStream;
import com.raldanor.common.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;

class SocketStreamSender extends StreamSender {

    /**
     * Property key: when not streaming, its value parsed as a boolean decides TCP_NODELAY.
     */
    private static final String TCP_NO_DELAY      = "ef.download.tcpnodelay";

    /**
     * Property key for the BufferedOutputStream size used between the input stream and the socket.
     */
    private final static String WRITE_BUFFER_SIZE = "ef.download.write.buffer.size";

    /**
     * Property key for the socket-level send buffer; zero or below leaves the OS default.
     */
    private final static String SOCKET_BUFFER_SIZE = "ef.download.socket.buffer.size";

    /**
     * Fallback write buffer size in bytes when the property is absent or not an integer.
     */
    private final static int DEFAULT_WRITE_BUFFER_SIZE = 64450;

    SocketStreamSender(final DownloadService service) {
        super(service);
    }

    @Override
    void sendImpl(final InputStream stream) {
        try {
            final URL downloadServletURL = new URL(this.downloadServletURI());
            // A URL with no explicit port gives -1, so the protocol's default port is used instead.
            final int port = downloadServletURL.getPort() != -1 ? downloadServletURL.getPort()
                    : downloadServletURL.getDefaultPort();
            // try-with-resources closes the socket however the block exits, including after the
            // error paths below.
            try (final Socket socket = new Socket(downloadServletURL.getHost(), port);) {
                this.setTcpNoDelay(socket);
                this.setSendBufferSize(socket);
                final StringBuilder body = this.createPostHeader(downloadServletURL);
                try {
                    // IOExceptions from writing the header or copying the body, not only from
                    // getOutputStream, reach the outer IOException catch that reports the output
                    // stream.
                    final BufferedOutputStream outStream = new BufferedOutputStream(socket.getOutputStream(),
                            this.writeBufferSize());
                    try {
                        // The header bytes must precede the body on the wire.
                        outStream.write(body.toString().getBytes(Utils.getDefaultCharset()));
                        // copyLarge reads until the input stream ends and counts in a long, so
                        // bodies over 2 GB still report a correct total.
                        final long totBytes = IOUtils.copyLarge(stream, outStream);
                        // Flushing before reading the response pushes any body bytes still held in
                        // outStream to the server.
                        outStream.flush();
                        if (this.getLog().isDebugEnabled()) {
                            this.getLog().debug(this.logMessage("Total bytes sent (" + totBytes + ")"));
                        }
                        try {
                            final InputStream inStream = socket.getInputStream();
                            try {
                                final BufferedReader br = new BufferedReader(
                                        new InputStreamReader(inStream, Utils.getDefaultCharset()));
                                // Only the first line, the HTTP status line, is interpreted; for
                                // example, "HTTP/1.0 200 OK" counts as success.
                                final String respLine = br.readLine();
                                if (respLine != null) {
                                    final StringTokenizer tk = new StringTokenizer(respLine);
                                    // The first token is the protocol version and is only skipped.
                                    String token = tk.nextToken();
                                    if (this.getLog().isDebugEnabled()) {
                                        this.getLog().debug(this.logMessage("EF server HTTP response (" + respLine + ")"));
                                    }
                                    // Any status other than 200 sets the error flag; for example,
                                    // "HTTP/1.0 404 Not Found" gives the token "404".
                                    token = tk.nextToken();
                                    if (!token.equals("200")) {
                                        this.setError(true);
                                        // Switching the delimiter to newline returns the rest of
                                        // the line, so the example above yields " Not Found" with
                                        // its leading space. A status line with only two tokens
                                        // throws NoSuchElementException here, after the error flag
                                        // is already set.
                                        this.setErrorMessage(tk.nextToken("\n"));
                                    }
                                }
                                // Reads the rest of the response to end of stream and discards it
                                // before the reader is closed.
                                IOUtils.copy(br, NullOutputStream.sharedInstance());
                                IOUtils.closeQuietly(br);
                            } finally {
                                IOUtils.closeQuietly(inStream);
                            }
                        } catch (final java.util.NoSuchElementException nsee) {
                            this.getLog().error("What happened?", nsee);
                        } catch (final IOException ioe) {
                            if (this.getLog().isErrorEnabled()) {
                                this.getLog().error(this.logMessage("Error in consuming the InputStream of the socket to EF Server"),
                                        ioe);
                            }
                        }
                    } catch (final RuntimeException exc) {
                        this.getLog().error("Error while sending data", exc);
                        this.setError(true);
                        this.setErrorMessage("Error in download the file");
                    } finally {
                        IOUtils.closeQuietly(outStream);
                    }
                } catch (final IOException ioe) {
                    this.getLog().error("Error in getting Socket output stream", ioe);
                    this.setError(true);
                    this.setErrorMessage("Error in download the file");
                }
                /* closing the socket closes also the streams */
            } catch (final IOException | RuntimeException exc) {
                if (this.getLog().isErrorEnabled()) {
                    this.getLog().error(this.logMessage(
                            "Error opening socket to the Download Servlet URL (" + downloadServletURL + ")"), exc);
                }
                this.setError(true);
                this.setErrorMessage("Error in download the file");
            }
        } catch (final java.net.MalformedURLException mue) {
            if (this.getLog().isErrorEnabled()) {
                this.getLog().error(this.logMessage(
                        "Download Servlet URL is syntatically wrong: (" + this.downloadServletURI() + ")"), mue);
            }
            this.setError(true);
            this.setErrorMessage("Error in download the file.");
        }
    }

    /**
     * Method which create the downloadServlet POST header
     * @param downloadServletURL
     *            the URL of the Download Servlet
     * @return builder which contains the POST header
     */
    private StringBuilder createPostHeader(final URL downloadServletURL) {

        final StringBuilder header = new StringBuilder();
        /* post header */
        header.append("POST ").append(
                downloadServletURL.getPath() + '?' + "downloadResponse")
                .append(" HTTP/1.0\r\n");
        header.append("Host: ").append(downloadServletURL.getHost() + (downloadServletURL.getPort() != -1 ? ":" + downloadServletURL.getPort() : "")).append("\r\n");
        header.append("Content-type: application/octet-stream").append("\r\n");
        // -1 stands for an unknown length, and streaming always leaves it unknown.
        long len = -1L;
        if (!this.isStreaming()) {
            len = this.fileLength();
        }
        // A negative length omits Content-Length entirely, so no length is advertised to the
        // servlet.
        if (len >= 0) {
            header.append("Content-Length: ").append(String.valueOf(len)).append("\r\n");
            if (this.getLog().isDebugEnabled()) {
                this.getLog().debug("Set content-length to (" + len + ")");
            }
        }

        header.append(REFERER_HEADER + ": " + downloadServletURL.toString()).append("\r\n");

        header.append(REQUEST_COOKIE_HEADER + ": " + this.sessionId2Cookie()).append("\r\n");

        /* download request ID */
        header.append(DOWNLOAD_REQUEST_UID_HEADER + ": " + this.getReqID()).append("\r\n");

        /* File offset */
        header.append(ACTUAL_FILE_OFFSET_HEADER + ": " + this.getOffset()).append("\r\n");

        // The Authorization value is copied only when the service holds that attribute, and it is
        // passed through as stored.
        if (this.hasAttribute(HTTP_AUTHENTICATION_HEADER)) {
            header.append(HTTP_AUTHENTICATION_HEADER + ": " + this.getAttribute(HTTP_AUTHENTICATION_HEADER)).append("\r\n");

            this.getLog().debug("Set HTTP Authentication header");
        }

        /* end of header */
        header.append("\r\n");

        return header;
    }

    /**
     * Method to set in the socket the send file buffer size
     * @param socket
     *            on which set the write buffer size
     */
    private void setSendBufferSize(final Socket socket) {
        // Only positive sizes are applied; the -1 default from socketBufferSize keeps the OS
        // buffer.
        final int wBufferSize = this.socketBufferSize();
        if (wBufferSize > 0) {
            try {
                socket.setSendBufferSize(wBufferSize);
                if (this.getLog().isDebugEnabled()) {
                    this.getLog().debug(this.logMessage("Set socket buffer size to (" + wBufferSize + ")"));
                }
            }
            catch (final Exception exc) {
                // A failure here is only logged, and sending continues with whatever buffer the
                // socket already has.
                if (this.getLog().isErrorEnabled()) {
                    this.getLog().error(this.logMessage("Error setting socket send buffer size to (" + wBufferSize + ")"),
                            exc);
                }
            }
        }
    }

    /**
     * Prefixes log text with the request ID and file so lines from concurrent downloads can be
     * told apart.
     */
    private String logMessage(final String message) {
        return "Request ID (" + this.getReqID() + ") - file (" + this.getFile() + ") - " + message;
    }

    /**
     * Method to set the TCP socket NO-Delay option
     * @param socket
     *            on which set the option
     */
    private void setTcpNoDelay(final Socket socket) {
        try {
            // Streaming always forces no-delay, whatever the property says.
            if (this.isStreaming()) {
                socket.setTcpNoDelay(true);
                this.getLog().debug("Setting the TCP socket NO_DELAY");
            }
            else {
                // Any value other than "true" (ignoring case) disables no-delay.
                socket.setTcpNoDelay(Boolean.parseBoolean(Utils.getProperty(TCP_NO_DELAY)));
            }
        }
        catch (final SocketException sex) {
            if (this.getLog().isErrorEnabled()) {
                this.getLog().error("Setting the TCP socket NO_DELAY ", sex);
            }
        }
    }

    @Override
    String type() {
        // This value appears in the inherited toString.
        return "socket";
    }

    /**
     * TCP Download write buffer (bytes) of the copy from the file input stream to the socket output stream
     * @return the Download write buffer size
     */
    private int writeBufferSize() {
        // The property is looked up on each send rather than cached. A zero or negative value
        // parses fine but makes the BufferedOutputStream constructor throw, which ends in the
        // socket-level catch of sendImpl.
        final String temp = Utils.getProperty(WRITE_BUFFER_SIZE, String.valueOf(DEFAULT_WRITE_BUFFER_SIZE));
        try {
            return Integer.parseInt(temp);
        }
        catch (final NumberFormatException nfe) {
            if (this.getLog().isErrorEnabled()) {
                this.getLog().error("Invalid Download write buffer size (" + temp + ")", nfe);
            }
        }
        return DEFAULT_WRITE_BUFFER_SIZE;
    }

    /**
     * TCP Download socket buffer (bytes) set at the socket level
     *  if -1 the value is the OS default
     * @return the TCP socket buffer size
     */
    private int socketBufferSize() {
        // The "-1" default makes setSendBufferSize leave the socket untouched, and a non-integer
        // value also falls back to -1.
        final String temp = Utils.getProperty(SOCKET_BUFFER_SIZE, "-1");
        try {
            return Integer.parseInt(temp);
        }
        catch (final NumberFormatException nfe) {
            if (this.getLog().isErrorEnabled()) {
                this.getLog().error("Invalid Download socket buffer size (" + temp + ")", nfe);
            }
        }
        return -1;
    }

}

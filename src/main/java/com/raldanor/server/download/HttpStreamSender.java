/*
 * Uploads an input stream to the download servlet as the body of a single HTTP POST and records
 * the outcome in the inherited error flag and message instead of throwing. sendImpl builds the
 * request through createMethod, executes it with a fresh client, treats any status other than 200
 * as an error and always releases the connection afterwards. The request carries the request ID,
 * file offset and session cookie, and is sent chunked when streaming or with a fixed length
 * otherwise.
 */
package com.raldanor.server.download;

import com.raldanor.common.io.DownloadInputStreamRequestEntity;
import com.raldanor.common.io.EfDownloadConnectionManager;
import com.raldanor.timing.Traced;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;

class HttpStreamSender extends StreamSender {
    
    HttpStreamSender(DownloadService ds) {
        super(ds);
    }

    @Override
    void sendImpl(InputStream is) {
        // A new client and connection manager is built for every send, so no connection state is
        // carried from one call to the next.
        HttpClient client = new HttpClient(new EfDownloadConnectionManager(-1, false));
        
        HttpMethod method = createMethod(is);
        try {
            int statusCode = client.executeMethod(method);
            
            if (getLog().isDebugEnabled()) {
                getLog().debug("Request ID (" + getReqID() + ") - file (" + getFile() + ") - server status code ("
                    + statusCode + ")");
            }
            
            // if response not OK, raise error ...
            if (statusCode != HttpStatus.SC_OK) {
                // Only exactly 200 counts as success; a 204 or a 3xx redirect, for example, is
                // also recorded as an error carrying the server's status text.
                setError(true);
                setErrorMessage(method.getStatusText());
                if (getLog().isWarnEnabled()) {
                    getLog().warn(
                        "Request ID (" + getReqID() + ") - file (" + getFile() + ") - Server status code ("
                            + statusCode + ") - Server status text (" + method.getStatusText() + ")");
                }
            }
        } catch (HttpException he) {
            if (getLog().isErrorEnabled()) {
                getLog().error("Request ID (" + getReqID() + ") - URL (" + downloadServletURI() + ") - file ("
                    + getFile() + ") - Http connection error", he);
            }
            setError(true);
            setErrorMessage(he.getMessage());
        } catch (IOException ioe) {
            if (getLog().isErrorEnabled()) {
                getLog().error("Request ID (" + getReqID() + ") - URL (" + downloadServletURI() + ") - file ("
                    + getFile() + ") - IOException", ioe);
            }
            setError(true);
            setErrorMessage(ioe.getMessage());
        } catch (Throwable trouble) {
            // Catching Throwable turns any unexpected failure, runtime errors included, into the
            // error flag, so the caller inspects the flag rather than handling an exception.
            if (getLog().isErrorEnabled()) {
                getLog().error("Request ID (" + getReqID() + ") - URL (" + downloadServletURI() + ") - file ("
                    + getFile() + ") - Something strange went wrong", trouble);
            }
            setError(true);
            setErrorMessage(trouble.getMessage());
        } finally {
            // Runs on every path, including failures thrown while the body was being sent, so the
            // connection is always handed back.
            method.releaseConnection();
        }
    }
    
    @Traced
    private HttpMethod createMethod(InputStream is) {
        // The same URI serves both as the POST target and as the Referer header value.
        String downloadURI = downloadServletURI();

        PostMethod method = new PostMethod(downloadURI);

        // set the query string
        method.setQueryString("downloadResponse");
    
        // The header is forwarded only when the attribute exists; otherwise the request goes out
        // without credentials.
        if (hasAttribute("Authorization")) {
            method.addRequestHeader("Authorization", getAttribute("Authorization"));
            getLog().debug("Set HTTP Authentication header");
        }

        // set Referer header
        method.addRequestHeader("Referer", downloadURI);

        // set cookies
        method.addRequestHeader("Cookie", sessionId2Cookie());

        // set content type header
        method.addRequestHeader("Content-Type", "application/octet-stream");

        // whether to submit the HTTP content as chunked
        // and set response length header
        long len = 0;

        method.addRequestHeader("EFDownloadID", getReqID());

        // The offset header is sent in both modes so the receiver knows where in the file this
        // body starts.
        method.addRequestHeader("FileOffset", String.valueOf(getOffset()));
        // A streamed file has no known final size, so the body is chunked and a length of -1 is
        // handed to the entity to mark it as unknown.
        if (isStreaming()) {
            // set to chunked...
            len = -1;
            method.setContentChunked(true);
        } else {
            len = fileLength();
            // A negative file length leaves Content-Length unset, yet that negative value still
            // reaches the entity below.
            if (len >= 0) {
                method.addRequestHeader("Content-Length", String.valueOf(len));
            }
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug(
                "Request ID (" + getReqID() + ") - file (" + getFile() + ") - Set content-length to ("
                    + len + ")");
        }

        // The entity reads straight from the caller's stream, which is consumed only when
        // executeMethod sends the body.
        method.setRequestEntity(new DownloadInputStreamRequestEntity(is, len, "application/octet-stream"));

        return method;

    }
    
    @Override
    String type() {
        return "http";
    }
}

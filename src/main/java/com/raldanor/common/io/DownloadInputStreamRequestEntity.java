/*
 * Sends an input stream as the body of a Commons HttpClient request, copying it through a buffer,
 * logging the byte total at debug level and closing the stream afterwards. writeRequest does no
 * copying itself: it packs itself, the output stream and a join point into a closure and passes
 * that closure, with its Traced annotation, to Timing.addTimingStatistics. writeRequestBody holds
 * the copy logic and takes the instance explicitly. The stream can be sent only once.
 */
package com.raldanor.common.io;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.timing.Timing;
import com.raldanor.timing.Traced;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;

import org.apache.commons.httpclient.methods.RequestEntity;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * {@link DownloadInputStreamRequestEntity} is a {@link RequestEntity} which
 * logs the amount of the total bytes sent when reading the {@link InputStream}.
 * We also handle the stream, closing it in any case once it is sent. As last,
 * this class can manage <i>large file upload</i>.
 */
public class DownloadInputStreamRequestEntity implements RequestEntity {

    private final InputStream content;
    private final long contentLength;
    private final String contentType;

    // join point and annotation used by the woven timing advice of writeRequest
    private static JoinPoint.StaticPart writeRequestJoinPoint;
    private static Annotation writeRequestTraced;

    static {
        // Builds the static join-point description at class load, before any writeRequest call
        // needs it.
        initJoinPoints();
    }

    public DownloadInputStreamRequestEntity(InputStream content, long contentLength) {
        this(content, contentLength, null);
    }

    public DownloadInputStreamRequestEntity(InputStream content, long contentLength, String contentType) {
        if (content == null) {
            throw new IllegalArgumentException("Content InputStream is NULL");
        }
        this.content = content;
        // Kept as given and never checked against the number of bytes the stream actually yields.
        this.contentLength = contentLength;
        this.contentType = contentType;
    }

    /**
     * Looks the logger up on each call rather than holding it in a field.
     */
    Log getLog() {
        return LogFactory.getLog(getClass());
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public boolean isRepeatable() {
        // The first write reads the stream to its end and closes it, so the body cannot be sent a
        // second time.
        return false;
    }

    @Traced
    @Override
    public void writeRequest(OutputStream out) throws IOException {
        try {
            final JoinPoint joinPoint = Factory.makeJP(writeRequestJoinPoint, this, this, out);
            final Timing timing = Timing.aspectOf();
            final Object[] state = new Object[] { this, out, joinPoint };
            final ProceedingJoinPoint proceeding = new DownloadInputStreamRequestEntity$WriteRequestClosure(state)
                    .linkClosureAndJoinPoint(69648);
            // The annotation is found by reflection on the first call and cached in the static
            // field, so later calls skip the lookup.
            Annotation traced = writeRequestTraced;
            if (traced == null) {
                traced = DownloadInputStreamRequestEntity.class
                        .getDeclaredMethod("writeRequest", OutputStream.class).getAnnotation(Traced.class);
                writeRequestTraced = traced;
            }
            // The result is dropped because the method is void; any exception, checked or not,
            // goes through rethrow unchanged.
            timing.addTimingStatistics(proceeding, (Traced) traced);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public long getContentLength() {
        return contentLength;
    }

    public InputStream getContent() {
        return content;
    }

    static final void writeRequestBody(final DownloadInputStreamRequestEntity self, final OutputStream out,
            final JoinPoint joinPoint) {
        try {
            BufferedOutputStream bufout = null;
            // A null target is refused before anything is read from the content stream.
            if (out == null) {
                throw new IllegalArgumentException("OutputStream is null");
            }
            bufout = new BufferedOutputStream(out);
            try {
                try {
                    // copyLarge counts in a long, so bodies over 2 GB are copied and reported
                    // correctly.
                    long total = org.apache.commons.io.IOUtils.copyLarge(self.getContent(), bufout);
                    if (self.getLog().isDebugEnabled()) {
                        self.getLog().debug("total bytes sent (" + total + ")");
                    }
                } finally {
                    // Closes the content even when the copy fails, leaving the stream unusable
                    // afterwards in every case.
                    org.apache.commons.io.IOUtils.closeQuietly(self.getContent());
                }
            } finally {
                // Pushes buffered bytes into out; bufout is never closed, so out itself stays open
                // for the caller.
                bufout.flush();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static void initJoinPoints() {
        final Factory factory = new Factory("DownloadInputStreamRequestEntity.java",
                DownloadInputStreamRequestEntity.class);
        writeRequestJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "writeRequest", "com.raldanor.common.io.DownloadInputStreamRequestEntity",
                        "java.io.OutputStream", "out", "java.io.IOException", "void"), 78);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}

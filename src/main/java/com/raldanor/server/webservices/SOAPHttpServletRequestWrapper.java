/*
 * Wraps an incoming SOAP HTTP request and replaces its body, once and at construction, with a
 * stream chosen by content type. For multipart/related, the body is copied line by line up to the
 * closing SOAP Envelope tag and an end boundary is appended. For application/dime, the first DIME
 * record is read and regenerated into memory. Otherwise the request's own stream is used. Both
 * buffered variants read the original request stream inside the constructor, before any servlet
 * sees it, and getInputStream hands out the replacement unless a particular request attribute is
 * present. The DIMERecord subclass skips the payload padding after the record is written out.
 */
package com.raldanor.server.webservices;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.onionnetworks.dime.DimeGenerator;
import com.onionnetworks.dime.DimeRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SOAPHttpServletRequestWrapper extends HttpServletRequestWrapper {

    static private final Log LOG = LogFactory
            .getLog(SOAPHttpServletRequestWrapper.class);
    /**
     * Both media types are compared as prefixes of the Content-Type value.
     */
    static private String MULTIPART_RELATED_CONTENT_TYPE = "multipart/related";
    static private String APPLICATION_DIME_CONTENT_TYPE = "application/dime";
    /**
     * Assigned exactly once in the constructor, to one of the three streams chosen below.
     */
    private final ServletInputStream servletInputStream;

    public SOAPHttpServletRequestWrapper(final HttpServletRequest req)
            throws IOException {

        super(req);

        // This is a prefix match, so parameters such as boundary may follow the media type. The
        // comparison is case-sensitive. A request without a content type has no attachments.
        final String contentType = String.valueOf(getContentType());
        if(contentType.startsWith(
        		MULTIPART_RELATED_CONTENT_TYPE
        )) {
        	// SOAP with attachments request
        	this.servletInputStream = new MIMESoapInputStream(req);
        } else if(contentType.startsWith(
        		APPLICATION_DIME_CONTENT_TYPE
        )) {
        	// SOAP DIME request
        	this.servletInputStream = new DIMESoapInputStream(req);
        } else {
        	// No attachments request
	        try {
				// A request without attachments gets the container's stream directly, so nothing
				// is buffered.
				this.servletInputStream=req.getInputStream();
			} catch (final IOException ioe) {
				LOG.warn("Unable to get InputStream from HTTP request",ioe);
				// The failure is logged and rethrown, so the wrapper is never built without a
				// stream.
				throw new IOException("Unable to get InputStream from HTTP request",ioe);
			}
        }

    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // When the call.within.raldanor attribute is set, the wrapped request's own stream is
        // returned and the buffered copy is bypassed.
        if(calledWithinEF())
        {
        	return super.getInputStream();
        }
        return this.servletInputStream;
    }

    private boolean calledWithinEF()
    {
    	 // Only the presence of the attribute matters; its value is never examined.
    	 if (this.getAttribute("call.within.raldanor") != null )
    	 {
    		 return true;
    	 }
    	 return false;
    }

    // Attachmets processed via MIME
    private static class MIMESoapInputStream
             extends ServletInputStream {

    	/**
    	 * This default prefix is used to find the closing tag until a line declares the envelope
    	 * namespace with a prefix of its own.
    	 */
    	private static String SOAP_ENVELOPE_DEFAULT_NS = "SOAP-ENV";
        private final ByteArrayInputStream bais;

        private MIMESoapInputStream(final HttpServletRequest req) {

    		// Collects the raw bytes of every line read, which later become the whole replacement
    		// body.
    		final ByteArrayOutputStream baos = new ByteArrayOutputStream();

    		final String contentTypeLine = req.getHeader("Content-Type");

    		// extractBoundary turns boundary="abc" into "--abc", so endBoundary becomes "--abc--".
    		final String boundary =this.extractBoundary(contentTypeLine);
    		final String endBoundary = boundary + "--";

    		boolean end = false;
    		String soapEnvelopeNS = SOAP_ENVELOPE_DEFAULT_NS;
    		String newEnvelopeNS = "";
    		// readLine fills at most 8192 bytes per call, so a longer line arrives in several
    		// chunks, and each chunk is checked on its own.
    		final byte[] templineRaw = new byte[8192];
    		int nbytes;

    		String templine;

    		try {
    			while (!end) {
    				templine="";
    				// ServletInputStream.readLine returns -1 at end of stream, which the loop
    				// condition below treats as the end.
    				nbytes=req.getInputStream().readLine(templineRaw,0,templineRaw.length);

    				if (nbytes>0)
    				{
	    				baos.write(templineRaw,0,nbytes);
	    				templine = new String(templineRaw,0,nbytes);
	    			    // The prefix is looked for only until one line yields a non-empty result;
	    			    // after that, later lines are not examined for it.
	    			    if (newEnvelopeNS.isEmpty())
	    			    {
	    			    	newEnvelopeNS = this.extractEnvelopeNS(templine);
	    			    	if (newEnvelopeNS.length()>0 )
	    			    	{
	    			    		soapEnvelopeNS = newEnvelopeNS;
	    			    	}
	    			    }
    				}
	    			// Stops after the first chunk containing the closing Envelope tag with the
	    			// current prefix, for example "</SOAP-ENV:Envelope>" under the default, or at
	    			// end of stream. The rest of the body, including any later MIME parts, is not
	    			// copied.
	    			if ((templine.indexOf("</"+soapEnvelopeNS+":Envelope>") >= 0) || (nbytes <0))
	    			{
	    				end = true;
	    			}
    			}

	    		// The end boundary marker is appended right after the envelope line, as UTF-8
	    		// bytes.
	    		baos.write(endBoundary.getBytes("utf-8"));

    		}  catch (final IOException e) {}

    		if(LOG.isDebugEnabled()) {
    			LOG.debug("AxisServlet InputStream - baos\n<<<<<"+ new String(baos.toByteArray())+">>>>>");
    		}

    		// From here on, all reads are served from memory.
    		this.bais = new ByteArrayInputStream(baos.toByteArray());
        }

        @Override
        public int read() {
            return this.bais.read();
        }

        @Override
        public boolean isFinished() {
            // The stream counts as finished once the buffer is drained. isReady is always true
            // because the data is already in memory.
            return this.bais.available() == 0;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setReadListener(final ReadListener readListener) {
            // Callers must use blocking reads, since registering a listener always fails.
            throw new IllegalStateException("Non-blocking reads are not supported");
        }

        private String extractEnvelopeNS(final String line)
        {
        	if (line.contains("http://schemas.xmlsoap.org/soap/envelope/"))
        	{
        		final String subStr = line.substring(0,line.indexOf("http://schemas.xmlsoap.org/soap/envelope/"));
        	    final int idxEq     = subStr.lastIndexOf('=');
        	    final int idxCo     = subStr.lastIndexOf(':');
        	    return subStr.substring(idxCo+1, idxEq).trim();
        	}
        	return "";
        }

        /**
         * Uses the last "boundary=" in the header and strips the quotes when the value starts with
         * '"', so ...; boundary="xyz" gives "--xyz". Returns null when there is no boundary
         * parameter.
         */
        private String extractBoundary( final String line) {

            int index=line.lastIndexOf("boundary=");
            if (index == -1)
            {
            	return null;
            }

            String boundary = line.substring(index+9);  // 9 for "boundary="
            if (boundary.charAt(0) == '"')
            {
                index =boundary.indexOf('"', 1);
                boundary = boundary.substring(1, index);
            }

            return "--"+boundary;
        }
    }

    // Attachmets processed via DIME - Direct Internet Message Encapsulation
    static class DIMESoapInputStream extends ServletInputStream {

        private final ByteArrayInputStream bais;

        /**
         * Regenerates the first DIME record of the request into an in-memory buffer.
         *
         * @param req
         *            SOAP with Attachments request in DIME format.
         */
        private DIMESoapInputStream(final HttpServletRequest req)
                throws IOException {

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();

            final DimeGenerator dimeGenerator = new DimeGenerator(baos);
            // Only the first record is parsed from the request stream, and any further records are
            // not read here.
            final DIMERecord dimeRecord = DIMERecord.extractRecord(req
                    .getInputStream());
            dimeGenerator.addRecord(dimeRecord, true);

            if (LOG.isDebugEnabled()) {
                LOG.debug("SOAP DIME Record: \n<<<<<" + dimeRecord + ">>>>>");
                // The regenerated bytes are decoded with the platform default charset, for logging
                // only.
                LOG.debug("AxisServlet InputStream - baos\n[[[[[" + new String(baos.toByteArray())
                        + "]]]]]");
            }
            // The request stream has been read by now, so later reads come only from this buffer.
            this.bais = new ByteArrayInputStream(baos.toByteArray());

        }

        @Override
        public int read() {
            return this.bais.read();
        }

        @Override
        public boolean isFinished() {
            return this.bais.available() == 0;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setReadListener(final ReadListener readListener) {
            throw new IllegalStateException("Non-blocking reads are not supported");
        }
    }

    @SuppressWarnings("javadoc")
    private static class DIMERecord extends DimeRecord {

        /**
         * Keeps its own reference to the payload stream so produce can skip the padding bytes
         * after the payload.
         */
        private final InputStream is;

        private DIMERecord(final InputStream is, final long len,
                final DimeRecord.TypeNameFormat tnf, final String tn,
                final String id) {
            super(is, len, tnf, tn, id);
            this.is = is;
        }

        /**
         * Re-wraps a parsed library record, carrying over its payload stream, length, type name
         * format, type and id.
         */
        private DIMERecord(final DimeRecord dimeRecord) {
            this(dimeRecord.getPayload(), dimeRecord.getPayloadLength(),
                    dimeRecord.getTypeNameFormat(), dimeRecord.getType(),
                    dimeRecord.getId());
        }

        /**
         * Returns the plain library record; extractRecord is the variant that wraps it in this
         * subclass.
         */
        @SuppressWarnings("all")
        public static DimeRecord extract(final InputStream is)
                throws IOException {
            return DimeRecord.extract(is);
        }

        private static DIMERecord extractRecord(final InputStream is)
                throws IOException {
            return new DIMERecord(DimeRecord.extract(is));
        }

        @Override
        protected synchronized void produce(final OutputStream os,
                final long length, final boolean begin, final boolean end)
                throws IOException {

            super.produce(os, length, begin, end);

            // After the base class writes the record, the padding that follows the payload is
            // skipped in the source stream. For example, a 10-byte payload has 2 pad bytes.
            if (this.is.skip(getPadSize(getPayloadLength())) < 0) {
                throw new IOException("Unable to skip payoad bytes");
            }
        }

        private static int getPadSize(final long dataLength) {
            // Rounds up to a multiple of 4: a length of 10 gives (4-2)%4 = 2, and 12 gives (4-0)%4
            // = 0, the outer %4 turning 4 into 0.
            return (4 - (int) (dataLength % 4)) % 4;
        }
    }

}

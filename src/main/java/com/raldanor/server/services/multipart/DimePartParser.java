/*
 * Reads DIME records from the request body and returns each as a FilePart whose stream is the
 * record payload. The field name and filename come from request attributes keyed by the record ID,
 * falling back to the record's position.
 */
package com.raldanor.server.services.multipart;

import com.raldanor.common.utils.Utils;
import com.onionnetworks.dime.DimeParser;
import com.onionnetworks.dime.DimeRecord;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

class DimePartParser extends AbstractPartParser {

    private final DimeParser dimeParser;

    private int              partCounter = 0;

    DimePartParser(final HttpServletRequest request, final long maxSize) throws IOException {
        super(request, maxSize);
        // The size limit is checked in the superclass before the body stream is opened.
        dimeParser = new DimeParser(request().getInputStream());
    }

    @Override
    public Part readNextPart() throws IOException {

        Part result = null;

        // Continue to read previous section to let remote peer continues to send
        // following one
        closeLastPart();

        if (dimeParser.hasNext()) {
            final DimeRecord record = dimeParser.nextRecord();
            final String contentID = record.getId();

            if (getLog().isDebugEnabled()) {
                getLog().debug("DIME Record: \n<<<<<" + record.toString() + ">>>>>");
            }

            // cid.name
            String name = extractCidName(contentID);
            if (Utils.isVoid(name)) {
                // The fallback key is the zero-based count of records already returned, so the
                // third record tries "cid.name.2".
                name = extractCidName(Integer.toString(partCounter));
            }

            if (getLog().isDebugEnabled()) {
                getLog().debug("cid.name (" + name + ")");
            }

            // cid.filename
            String filename = extractCidFilename(contentID);
            if (Utils.isVoid(filename)) {
                filename = extractCidFilename(Integer.toString(partCounter));
            }

            if (getLog().isDebugEnabled()) {
                getLog().debug("cid.filename (" + filename + ")");
            }

            // Counted only when a record is returned; once hasNext is false, null is returned.
            partCounter++;
            final FilePart fp = new FilePart(name, record.getPayload(), record.getType(), filename);
            // Remembered so the next call closes this payload before advancing.
            setLastFilePart(fp);
            result = fp;
        }

        return result;
    }

}

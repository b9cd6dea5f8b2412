/*
 * Stand-in for the DIME library (com.onionnetworks.dime), which no registry serves. Written from
 * the calls of com.raldanor.server (SOAP requests with DIME attachments), after the DIME message
 * format (Direct Internet Message Encapsulation, draft-nielsen-dime-02).
 */
package com.onionnetworks.dime;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a DIME message record by record: the first record gets the message begin flag, the one
 * added as last the message end flag.
 */
public class DimeGenerator {

    private final OutputStream os;
    private boolean first = true;
    private boolean ended;

    public DimeGenerator(final OutputStream os) {
        this.os = os;
    }

    public void addRecord(final DimeRecord record, final boolean last) throws IOException {
        if (ended) {
            throw new IllegalStateException("The DIME message has already ended");
        }
        record.produce(os, record.getPayloadLength(), first, last);
        first = false;
        ended = last;
    }
}

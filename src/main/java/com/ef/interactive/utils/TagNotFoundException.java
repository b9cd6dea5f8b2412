/*
 * Checked exception whose message names the missing tag and the trimmed text of the output.
 */
package com.ef.interactive.utils;

import org.w3c.dom.Node;

/**
 * Raised when the output of a service called for an interactive session lacks the expected tag.
 */
public class TagNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param tag    the expected tag
     * @param output the output of the service
     */
    public TagNotFoundException(String tag, Node output) {
        // A null output gives empty text: tag ia:x with no output reads "Tag (ia:x) not found in
        // the service output ()".
        super(String.format("Tag (%s) not found in the service output (%s)", tag,
                output == null ? "" : output.getTextContent().trim()));
    }
}

/*
 * Wraps a DOM processing instruction and reads the href pseudo-attribute out of its data once, at
 * construction. Wrappers compare by the document position of their instructions, so a sorted
 * collection of them follows the order of the instructions in the document.
 */
package com.raldanor.common.utils.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * An <code>xml-stylesheet</code> processing instruction with its pseudo-attributes read. Wrappers
 * order as their instructions stand in the document.
 */
class XMLStylesheetProcessingInstructionWrapper implements Comparable<XMLStylesheetProcessingInstructionWrapper> {

    /** A pseudo-attribute: name="value" or name='value'. */
    private static final Pattern PSEUDO_ATTRIBUTE = Pattern.compile("([\\w.:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

    private final ProcessingInstruction pi;

    private final String href;

    XMLStylesheetProcessingInstructionWrapper(final ProcessingInstruction pi) {
        this.pi = pi;
        // The href is cached, so later changes to the instruction's data never reach getHref.
        this.href = getPseudoAttribute(pi.getData(), "href");
    }

    /**
     * Scans the pseudo-attributes from left to right, and the first one whose name equals the name
     * asked for wins; the name test is case-sensitive.
     */
    private static String getPseudoAttribute(final String data, final String name) {
        if (data != null) {
            final Matcher matcher = PSEUDO_ATTRIBUTE.matcher(data);
            while (matcher.find()) {
                if (matcher.group(1).equals(name)) {
                    // Group 3 holds a double-quoted value and group 4 a single-quoted one, and
                    // only one of them matches. For example, with type="text/xsl" href='a.xsl' the
                    // first match (type) is skipped, then for href group 3 is null and 'a.xsl'
                    // yields a.xsl.
                    return matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
                }
            }
        }
        // Null data, or data with no pseudo-attribute of that name, gives null.
        return null;
    }

    /**
     * Returns the value of the href pseudo-attribute, or null if the instruction has none.
     */
    String getHref() {
        return href;
    }

    @Override
    public int compareTo(final XMLStylesheetProcessingInstructionWrapper other) {
        // The same instruction gives 0; two distinct instructions never compare equal.
        if (pi == other.pi) {
            return 0;
        }
        final short position = pi.compareDocumentPosition(other.pi);
        // If the FOLLOWING bit is set, the other instruction comes after this one, so this one
        // sorts first (-1). Every other position result gives 1.
        return (position & Node.DOCUMENT_POSITION_FOLLOWING) != 0 ? -1 : 1;
    }

    @Override
    public String toString() {
        return "<?" + pi.getTarget() + " " + pi.getData() + "?>";
    }
}

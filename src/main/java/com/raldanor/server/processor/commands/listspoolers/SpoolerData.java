package com.raldanor.server.processor.commands.listspoolers;

import com.raldanor.common.service.Spooler;
import com.raldanor.repository.SpoolerDetails;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents a file system item from the list process command
 * point of view.
 */
public final class SpoolerData extends SpoolerDetails {

    private static final String HIDDEN = "hidden";

    private final String pattern;

    private final String locale;

    private int items;

    public SpoolerData(final Spooler s, final boolean countHiddenFiles,
            final String pattern, final String locale) {
        // The count comes from the spooler itself, and countHiddenFiles decides whether hidden
        // entries are counted.
        this(s, s.length(countHiddenFiles), pattern, locale);
    }

    public SpoolerData(final Spooler s, final int items, final String pattern,
            final String locale) {
        super(s);
        // Negative counts are stored as zero, so -3 becomes 0 and addExtra treats the spooler as
        // empty.
        this.items = (items > 0) ? items : 0;
        this.pattern = pattern;
        this.locale = locale;
    }

    /**
     * This is not clamped. SpoolerDataSet uses it to add a duplicate's count onto the stored
     * entry.
     */
    void incrementItems(final int num) {
        this.items += num;
    }

    public int getItems() {
        return this.items;
    }

    public String getPattern() {
        return this.pattern;
    }

    public String getLocale() {
        return this.locale;
    }

    public String toString() {
        return new StringBuilder().append(getUri()).append(" (").append(
                getItems()).append(")").toString();
    }

    // ////////
    // ////// protected methods
    // ////////

    protected void addExtra(final Document doc, final Element element) {
        // nello spooler di tipo 'data' e' necessario impostare un attributo
        // che
        // indichi la sua non visibilita', ad eccezione del caso in cui e' stato
        // configurato con - visibility = always
        if (getItems() == 0 && "data".equals(getMetadata("EF_SPOOLER_TYPE"))
                && !"always".equals(getMetadata("EF_SPOOLER_DATA_VISIBILITY"))) {
            element.setAttribute(HIDDEN, "true");
        }
        // The item count element is always appended, even when the spooler is marked hidden.
        final Element tmpEl = doc.createElementNS(
                "http://www.raldanor.com/2000/RaldaNor", "ef:items");
        tmpEl.setTextContent(Integer.toString(getItems()));
        element.appendChild(tmpEl);
    }

}

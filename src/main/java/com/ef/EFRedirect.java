package com.ef;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Redirect output to a given url
 */
public class EFRedirect {

    private final String url;

    /**
     * Creates a new EFRedirect object
     *
     * @param url The redirect url
     */
    public EFRedirect(String url) {
        // Rejects null, empty or whitespace-only urls, so toElement always writes non-blank text.
        if (EfUtils.isVoid(url)) {
            throw new IllegalArgumentException("Redirect url cannot be empty");
        }

        this.url = url;
    }

    /**
     * Each call creates a new document whose root is the returned element.
     */
    public final Element toElement() {
        Document doc = XMLUtils.emptyDocument();
        Element element = doc.createElementNS(XMLUtils.EF_NAMESPACE, "ef:redirect");
        element.appendChild(doc.createTextNode(url));
        doc.appendChild(element);

        return element;
    }
}

/*
 * Holds one metadata entry read from a DOM element: its attribute name, its text value and the
 * source file. When the element sits directly inside an ACL-capable parent, the entry also carries
 * one ApplyACLInfo built from that parent. Equality and hashing use the attribute alone, so two
 * entries with the same attribute but different values count as duplicates.
 */
package com.raldanor.server.services;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.common.service.MetadataInfo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Default implementation of the MetadataInfo interface
 */
class MetadataInfoImpl implements MetadataInfo {

    private String file;

    private final String attribute;

    private String value;

    private ApplyACLInfo[] infos;

    private MetadataInfoImpl(final String attribute) {
        this.attribute = attribute;
    }

    MetadataInfoImpl(final Element element, final String file) {
        this(element.getAttribute("attribute"));
        this.file = file;
        value = getText(element);
        // Must come after file is assigned, since the ACL info takes this.file as its source.
        setApplyACLInfo(element);
    }

    public ApplyACLInfo[] applyACLInfo() {
        return infos;
    }

    public String value() {
        return value;
    }

    /**
     * Matches any MetadataInfo implementation, comparing attribute names only and ignoring value
     * and ACL info.
     */
    public boolean equals(Object object) {
        boolean equals = false;

        if (object instanceof MetadataInfo) {
            final MetadataInfo other = (MetadataInfo) object;
            equals = attribute().equals(other.attribute());
        }
        return equals;
    }

    public int hashCode() {
        return attribute().hashCode();
    }

    public String attribute() {
        return attribute;
    }

    public String toString() {
        return new StringBuilder().append("MetadataInfo[").append("attribute=").append(attribute()).append(", ").append("value=").append(value()).append("]").toString();
    }

    /**
     * An Element's own node value is null in DOM, so the method descends through first children.
     * For example, <m>abc</m> gives "abc", and an element with no children gives null.
     */
    private static String getText(final Node node) {
        String text = null;
        if (node != null) {
            text = node.getNodeValue();
            if (text == null) {
                text = getText(node.getFirstChild());
            }
        }
        return text;
    }

    /**
     * infos stays null unless the parent is an element whose tag ApplyACLInfo.isACLable accepts;
     * grandparents are not examined.
     */
    private void setApplyACLInfo(final Element element) {
        Node parent = element.getParentNode();
        if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
            Element e = (Element) parent;
            if (ApplyACLInfo.isACLable(e.getTagName())) {
                ApplyACLInfo info = new ApplyACLInfo(e);
                info.setSource(this.file);
                this.infos = (new ApplyACLInfo[]{ info });
            }
        }
    }

}

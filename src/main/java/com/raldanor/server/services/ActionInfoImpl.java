/*
 * Action definition read from a service definition element, together with the file it came from.
 * When the element's parent tag is one ApplyACLInfo accepts, that parent becomes the single ACL
 * entry, and the file is recorded as its source.
 */
package com.raldanor.server.services;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.common.service.BaseActionInfo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is an inside class
 */
final class ActionInfoImpl extends BaseActionInfo {

    private static final long serialVersionUID = -4076891280002435945L;

    private String file;

    ActionInfoImpl(final Element element, final String file) {
        super(element);
        this.file = file;
        setApplyACLInfo(element);
    }

    /**
     * Every base argument is null here, and no file or ACL entry is set.
     */
    ActionInfoImpl() {
        super(null, null, null, null, null);
    }

    public String toString() {
        return new StringBuilder().append("ActionInfo").append("[name=")
                .append(name()).append(", command=").append(command()).append(
                        ", commandType=").append(commandType()).append(
                        ", context=").append(context()).append(", outputType=")
                .append(outputType()).append(", encoding=").append(encoding())
                .append(", src=").append(src()).append("]").toString();
    }

    /**
     * Only an element parent is used; a null or document parent leaves the ACL entries unset. The
     * constructor assigns file before calling this method, because the ACL source is read from
     * that field.
     */
    private void setApplyACLInfo(final Element element) {
        Node parent = element.getParentNode();
        if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
            Element e = (Element) parent;
            if (ApplyACLInfo.isACLable(e.getTagName())) {
                ApplyACLInfo info = new ApplyACLInfo(e);
                info.setSource(file);
                setApplyACLInfo(new ApplyACLInfo[] { info });
            }
        }
    }
}

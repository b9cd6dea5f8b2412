/*
 * Handles the acl extension element under Xalan. It reads the tag name of the element's first
 * child and hands the whole call to the shared AclBridge: choose for ef:choose-acl, apply for
 * ef:apply-acl.
 */
package com.raldanor.xslt.xalan;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xalan.templates.ElemTemplateElement;

public class Extensions {

    /**
     * One bridge serves every instance. AclBridge declares no fields, and user and plugin path are
     * read from the context on each call.
     */
    private static final AclBridge bridge = new AclBridge();

    public void acl(XSLProcessorContext context, ElemExtensionCall elem) throws TransformerException {
        ElemTemplateElement firstChildElem = elem.getFirstChildElem();
        if (firstChildElem != null) {
            String tagName = firstChildElem.getTagName();
            getLog().debug("handling tag (" + tagName + ")");

            // Names are compared exactly, prefix included, so the stylesheet must use the ef
            // prefix. Any other child, or no child at all, raises a TransformerException.
            if ((tagName.equals("ef:choose-acl"))) {
                bridge.choose(context, elem);
            } else if ((tagName.equals("ef:apply-acl"))) {
                bridge.apply(context, elem);
            } else {
                throw new TransformerException("The tag (" + tagName + ") is not a valid child of 'acl' tag");
            }
        } else {
            throw new TransformerException(
                    "The 'acl' tag name expects at least one child tag, " + "one of "
                            + "ef:apply-acl or ef:choose-acl tags");
        }
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}

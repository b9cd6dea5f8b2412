/*
 * Implements the ef:apply-acl and ef:choose-acl extension tags for Xalan, running a block of the
 * stylesheet only when the current user passes an ACL check. wrap turns each guarding element into
 * a DOM Element; literal result elements become TemplateWrapper instances whose attributes are
 * evaluated as attribute value templates against the current context node. That Element builds an
 * ApplyACLInfo whose source is the plugin path, and XsltAclBridge.check decides. On success the
 * transformer executes the element's child templates. apply guards one block; choose tries blocks
 * in order and runs at most one.
 */
package com.raldanor.xslt.xalan;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.xslt.XsltAclBridge;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.AVT;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xalan.templates.ElemLiteralResult;
import org.apache.xalan.templates.ElemTemplateElement;
import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xpath.XPathContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AclBridge extends XsltAclBridge {

    AclBridge() {
    }

    /**
     * <ef:apply-acl ....>
     * 		...
     * </ef:apply-acl>
     * @throws TransformerException 
     */
    void apply(XSLProcessorContext context, final ElemExtensionCall elem) throws TransformerException {
        // elem is the enclosing acl call, so its first child is the ef:apply-acl element that
        // carries the ACL attributes.
        Element applyACL = createApplyACLElement(context, elem);

        ApplyACLInfo applyACLInfo = new ApplyACLInfo(applyACL);
        applyACLInfo.setSource(ContextUtils.getContext().getPluginPath());

        if (check(applyACLInfo)) {
            // When access is denied nothing runs and no error is raised, so the guarded output is
            // simply left out.
            context.getTransformer().executeChildTemplates(elem.getFirstChildElem(), true);
            getLog().debug("applied child templates");
        }
    }

    private Element createApplyACLElement(XSLProcessorContext context, ElemExtensionCall elem)
            throws TransformerException {
        Element wrapped = wrap(elem.getFirstChildElem(), context);

        if (getLog().isDebugEnabled()) {
            getLog().debug("select (" + wrapped.getAttribute("select") + ")");
            getLog().debug("selectorType (" + wrapped.getAttribute("selectorType") + ")");
            getLog().debug("priority (" + wrapped.getAttribute("priority") + ")");
        }
        return wrapped;
    }

    /**
     * Checks each child template up to the first one which matches a user's ACL. 
     * {@code 
     * <ef:choose-acl>
     *   <ef:when-acl priority="1" selectorType="xpath" select="/root">
     *   ...
     *   </ef:when-acl>
     *   or
     *   <otherTag>
     *   	...
     *   </otherTag>
     * </ef:choose-acl>
     * }
     */
    void choose(XSLProcessorContext context, ElemExtensionCall elem) throws TransformerException {
        ElemTemplateElement template = getFirstValidTemplate(elem);

        // Candidates are tried in document order, and only the first one granted has its children
        // executed. Later siblings are not checked after a match, and if none is granted nothing
        // is output. Only the first candidate is required to be ef:when-acl.
        next: do {
            Element wrapped = wrap(template, context);

            ApplyACLInfo aai = new ApplyACLInfo(wrapped);
            aai.setSource(ContextUtils.getContext().getPluginPath());
            if (check(aai)) {
                context.getTransformer().executeChildTemplates(template, true);
                if (getLog().isDebugEnabled()) {
                    getLog().debug("applied child templates for (" + aai + ")");
                }
                break next;
            }

            template = template.getNextSiblingElem();
            getLog().debug("checking next template");
        } while (template != null);
    }

    /*
     * <ef:choose-acl>
     *      <ef:when-acl .../>
     *      <ef:when-acl .../>
     *      ...
     * </ef:choose-acl>
     */
    private ElemTemplateElement getFirstValidTemplate(ElemExtensionCall elem) throws TransformerException {
        // firstChild is the ef:choose-acl element itself, and its own first child is the first
        // candidate. If that child is missing or differently named, a TransformerException is
        // raised before any ACL check.
        ElemTemplateElement firstChild = elem.getFirstChildElem();
        ElemTemplateElement result = firstChild.getFirstChildElem();
        if (result != null) {
            // The ef:choose-acl tag must start with an ef:when-acl child
            if (!result.getTagName().equals("ef:when-acl")) {
                throw new TransformerException("The ef:choose-acl tag can only contain "
                        + "ef:when-acl as first child tag, wrong tag (" + result.getTagName() + ")");
            }
        } else {
            throw new TransformerException("The ef:choose-acl tag must have at least an "
                    + "ef:when-acl child tag");
        }
        return result;
    }

    private Element wrap(ElemTemplateElement template, XSLProcessorContext context) {
        Element wrapped;

        // Literal result elements are wrapped so that getAttribute returns the evaluated attribute
        // value template for the current context node. Any other template is cast to Element as it
        // is.
        if (template instanceof ElemLiteralResult) {
            wrapped = new TemplateWrapper((ElemLiteralResult) template, context.getContextNode(),
                    context.getTransformer());
        } else {
            wrapped = (Element) template;
        }
        return wrapped;
    }

    /*
     * Wrapper for ElemTemplateElement objects which makes them implement 
     * the org.w3c.dom.Element interface to be used by the ACL code.
     */
    private class TemplateWrapper extends ElemLiteralResult {

        private final ElemLiteralResult template;

        /**
         * This is the context node at wrap time; attribute expressions are evaluated relative to
         * it, and wrappers built for siblings or parents share it.
         */
        private final Node node;

        private final TransformerImpl transformer;

        TemplateWrapper(ElemLiteralResult template, Node node, TransformerImpl transformer) {
            this.template = template;
            this.node = node;
            this.transformer = transformer;
        }

        @Override
        public String getTagName() {
            return template.getTagName();
        }

        /**
         * Returns the preceding sibling element, or null when there is none. A literal result
         * sibling is wrapped with the same node and transformer; any other sibling is returned as
         * it is.
         */
        public Node getPreviousSibling() {
            ElemTemplateElement elem = template.getPreviousSiblingElem();
            ElemTemplateElement previous = null;

            while ((elem != null) && (elem != previous)) {
                previous = elem;
                if (elem instanceof ElemLiteralResult) {
                    elem = new TemplateWrapper((ElemLiteralResult) elem, node, transformer);
                    break;
                }
                elem = template.getPreviousSiblingElem();
            }
            return elem;
        }

        /**
         * Uses the same scheme as getPreviousSibling, applied to the parent element.
         */
        public Node getParentNode() {
            ElemTemplateElement elem = template.getParentNodeElem();
            ElemTemplateElement previous = null;

            while ((elem != null) && (elem != previous)) {
                previous = elem;

                if (elem instanceof ElemLiteralResult) {
                    elem = new TemplateWrapper((ElemLiteralResult) elem, node, transformer);
                    break;
                }
                elem = template.getParentNodeElem();
            }
            return elem;
        }

        @Override
        public short getNodeType() {
            return template.getNodeType();
        }

        /**
         * Returns null when the template has no attribute with exactly this raw name. Otherwise
         * the AVT is evaluated with the transformer's XPath context at the DTM handle of the
         * stored node, so select="{$path}" resolves to the current value of $path. If evaluation
         * fails, the unevaluated simple string is used.
         */
        public String getAttribute(String rawName) {
            String value = null;

            @SuppressWarnings("deprecation")
            AVT avt = template.getLiteralResultAttribute(rawName);
            if ((avt != null) && avt.getRawName().equals(rawName)) {
                XPathContext xctxt = transformer.getXPathContext();
                try {
                    value = avt.evaluate(xctxt, xctxt.getDTMHandleFromNode(node), template);
                } catch (TransformerException te) {
                    // Log and fall back to the simple string value
                    if (getLog().isWarnEnabled()) {
                        getLog().warn("unable to get AVT from template", te);
                    }
                    value = avt.getSimpleString();
                }
            }
            return value;
        }

    }
}

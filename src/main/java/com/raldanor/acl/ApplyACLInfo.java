/*
 * Holds the settings of one ACL guard: a select pattern, a selector type, a priority and the
 * source the guard came from. It can be built from plain strings or from a DOM element, and the
 * element constructor picks a handler by tag name. A choose-acl element yields its direct when-acl
 * children and its single otherwise child. An otherwise element yields the when-acl siblings
 * before it and its enclosing guard ancestors. An apply-acl or when-acl element yields the select,
 * selectorType and priority attribute values. Missing or unknown selector types and priorities
 * fall back to the defaults, simple and deny.
 */
package com.raldanor.acl;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Apply ACL information
 */

public class ApplyACLInfo implements Serializable {
    
    /**
     * Attribute names read from apply-acl and when-acl elements by handleSelectionTags.
     */
    public static final String SELECT         = "select"         ;
    public static final String SELECTOR_TYPE  = "selectorType"   ;
    public static final String PRIORITY       = "priority"       ;
    
    /**
     * Tag names carry the ef: prefix, so elements are matched on the full qualified name that
     * getTagName returns.
     */
    public static final String APPLY_ACL_TAG = "ef:apply-acl";
    public static final String CHOOSE_ACL_TAG= "ef:choose-acl";
    public static final String WHEN_ACL_TAG  = "ef:when-acl";
    public static final String OTHERWISE_TAG  = "ef:otherwise";
    
    /**
     * The set of tags guarded by ACLs
     */
    private static final String[] APPLY_ACL_TAGS = { 
        APPLY_ACL_TAG, 
        WHEN_ACL_TAG,
        OTHERWISE_TAG
    };

    /**
     * The set of selection tags that are supposed to be in the form 
     * <ef:tag select="pattern" /> and supporting all kind of attributes
     */
    private static final String[] SELECTION_TAGS = { 
        APPLY_ACL_TAG, 
        WHEN_ACL_TAG,
    };
    
    /**
     * Selector type: simple
     */    
    public static final String APPLY_ACL_SELECTOR_SIMPLE = "simple";

    /**
     * Selector type: xpath
     */    
    public static final String APPLY_ACL_SELECTOR_XPATH  = "xpath";
    
    /**
     * Default selector type
     */
    public static final String APPLY_ACL_SELECTOR_DEFAULT = APPLY_ACL_SELECTOR_SIMPLE;

    /**
     * The set of acceptable selector types
     */
    private static final String[] APPLY_ACL_SELECTOR_TYPES = { 
        APPLY_ACL_SELECTOR_SIMPLE,
        APPLY_ACL_SELECTOR_XPATH
    };
    
    /**
     * Priority allow: when in doubt, allow the action
     */
    public static final String APPLY_ACL_PRIORITY_ALLOW = "allow";

    /**
     * Priority deny: whin in doubt, deny the action
     */    
    public static final String APPLY_ACL_PRIORITY_DENY = "deny";

    /**
     * Default priority
     */
    public static final String APPLY_ACL_PRIORITY_DEFAULT = APPLY_ACL_PRIORITY_DENY;
    
    /**
     * The set of acceptable priorities
     */
    private static final String[] APPLY_ACL_PRIORITIES = {
        APPLY_ACL_PRIORITY_ALLOW,
        APPLY_ACL_PRIORITY_DENY
    };
    
    /**
     * The selection pattern
     */
    private String pattern           ;

    /**
     * The selection type. Can be 
     * APPLY_ACL_SELECTOR_SIMPLE or 
     * APPLY_ACL_SELECTOR_XPATH
     */
    private String selectorType = APPLY_ACL_SELECTOR_DEFAULT   ;

    /**
     * The priority. Can be 
     * APPLY_ACL_PRIORITY_ALLOW or 
     * APPLY_ACL_PRIORITY_DENY
     */    
    private String priority     = APPLY_ACL_PRIORITY_DEFAULT   ;
    
    /**
     * The source of the definition
     */
    private String itsSource                  ;

    /**
     * Direct when-acl children of a choose-acl element, in document order; stays null unless the
     * element constructor received a choose-acl.
     */
    private List<Node> chooseElements ;
    
    /**
     * when-acl elements that come before an otherwise element under the same parent, in document
     * order.
     */
    private List<Element> otherwiseSiblings ; 

    /**
     * Enclosing ancestors whose tag passes isACLable, outermost first; set only when built from an
     * otherwise element.
     */
    private List<Element> otherwiseParentGuards ;

    /**
     * To be set only when an ef:otherwise is parsed 
     * to keep a reference to it (e.g. for xpath selectors)
     */
    private Element otherwiseElement ;

    /**
     * Constructor
     */
    ApplyACLInfo()
    {
        // Every constructor reaches this one, so each object starts with selector simple and
        // priority deny before any value is applied.
        reset();
    }

    /**
     * Constructor
     */
    ApplyACLInfo(final String pattern)
    {
        this();
        // The pattern is stored as given, with no check; null or empty is accepted.
        setPattern(pattern);
    }

    /**
     * Constructor
     */
    ApplyACLInfo(final String pattern, final String selectorType)
    {
        this(pattern);
        // A blank selector type keeps the default; an unknown one such as "regex" keeps simple and
        // logs a warning.
        setSelectorType(selectorType);
    }
    
    /**
     * Constructor, including priority
     */
    public ApplyACLInfo(
        final String pattern, 
        final String selectorType, 
        final String priority)
    {
        
        this(pattern, selectorType);
        // new ApplyACLInfo("a", "xpath", "permit") ends with selector xpath and priority deny,
        // because "permit" is not in APPLY_ACL_PRIORITIES.
        setPriority(priority);
    }
    
    /**
     * Constructor
     */
    public ApplyACLInfo(final Element applyacl)
    {
        this();
        // Tag dispatch here ignores case. Any tag that is neither choose-acl nor otherwise goes to
        // handleSelectionTags, which accepts only apply-acl and when-acl.
        if (applyacl.getTagName().equalsIgnoreCase(CHOOSE_ACL_TAG))
        {
            handleChooseAclTag(applyacl);
        }
        else if (applyacl.getTagName().equalsIgnoreCase(OTHERWISE_TAG))
        {
            handleOtherwiseTag(applyacl);
        }
        else 
        { 
            handleSelectionTags(applyacl);
        }
    }
    
    /**
     * Returns TRUE if the given pattern uses ACL
     */
    public static boolean isACLable(final String pattern)
    {
        // True only for apply-acl, when-acl and otherwise; choose-acl is not listed, so it never
        // counts as a parent guard.
        return ArrayUtils.contains(APPLY_ACL_TAGS, pattern);
    }

    public String getPattern()
    {
        return pattern;
    }
    
    public String getSelectorType()
    {
        return selectorType;
    }
    
    public String getPriority()
    {
        return priority;
    }
    
    /**
     * Sets the source for the info. 
     * It can be an XML file name or a registry key
     */
    public void setSource(final String itsSource)
    {
        this.itsSource = itsSource;
    }
    
    /**
     * Gets the XML or Registry file name of the source 
     */
    public String getSource()
    {
        return itsSource;
    }
    
    /** {@inheritDoc}.  */
    @Override
    public String toString()
    {
        return "ApplyACLInfo[pattern=" + getPattern() + "]";
    }
    
    List<Node> chooseElements()
    {
        // Returns an empty list rather than null when no choose-acl was parsed, so callers can
        // iterate without a check.
        return this.chooseElements == null ? Collections.<Node>emptyList() : this.chooseElements;
    }

    boolean isChoose()
    {
        // A choose-acl with no direct when-acl children gives false here, even when it has an
        // otherwise child.
        return this.chooseElements != null && !this.chooseElements.isEmpty();
    }
    
    boolean isOtherwise()
    {
        return this.otherwiseSiblings != null && !this.otherwiseSiblings.isEmpty();
    }

    /** Gets the parsed ef:otherwise element */
    Element otherwiseElement()
    {
        return this.otherwiseElement;
    }

    List<Element> otherwiseSiblings()
    {
        return this.otherwiseSiblings == null ? Collections.<Element>emptyList() : this.otherwiseSiblings;
    }    

    List<Element> otherwiseParentGuards()
    {
        return this.otherwiseParentGuards == null ? Collections.<Element>emptyList() : this.otherwiseParentGuards;
    }    

    private void handleChooseAclTag(final Element applyacl) {
        this.chooseElements = fillChooseElements(applyacl);
        setOtherwiseElement(applyacl);
    }
    
    private void setOtherwiseElement(final Element applyacl) {
        // getChildNodes covers direct children only, so an otherwise nested deeper is not picked
        // up.
        final NodeList children = applyacl.getChildNodes();
        final int childrenN = children.getLength();
        
        for (int i = 0 ; i < childrenN ; i++)
        {
            if (children.item(i).getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }                
            final Element element = (Element)children.item(i);
            if (element.getTagName().equals(OTHERWISE_TAG))
            {
                // A second otherwise child throws IllegalArgumentException, which makes the
                // constructor fail.
                if (this.otherwiseElement != null)
                {
                    throw new IllegalArgumentException("Only one '" + ApplyACLInfo.OTHERWISE_TAG + "' tag can be specified inside '" + CHOOSE_ACL_TAG + "' tag");
                }
                this.otherwiseElement = element;
            }
        }
    }

    private void handleOtherwiseTag(final Element otherwise) {
        // Both lists are worked out once from the DOM at construction; later changes to the tree
        // do not update them.
        this.otherwiseSiblings = fillOtherwiseSiblings(otherwise) ; 
        this.otherwiseParentGuards = fillOtherwiseParentGuards(otherwise) ; 
        this.otherwiseElement = otherwise;
    }
    
    /**
     * Handle the apply-acl and when-acl tags 
     */
    private void handleSelectionTags(final Element applyacl)
    {
        if (isSelectionTag(applyacl))
        {
            // DOM getAttribute returns an empty string for an absent attribute. setSelectorType
            // ignores such a void value, and setPriority rejects it as unknown, so the defaults
            // stay.
            setPattern(applyacl.getAttribute(SELECT));               
            setSelectorType(applyacl.getAttribute(SELECTOR_TYPE));   
            setPriority(applyacl.getAttribute(PRIORITY));            
        }
    }

    /** An empty select attribute does not make a selection tag */
    private boolean isSelectionTag(final Element element)
    {
        // <ef:apply-acl select=""/> is not a selection tag, so pattern stays null and the defaults
        // stay in place.
        return isValidSelectionTag(element) && !element.getAttribute(SELECT).equals("");
    }

    private boolean isValidSelectionTag(final Element element)
    {
        return ArrayUtils.contains(SELECTION_TAGS, element.getTagName());
    }

    private List<Node> fillChooseElements(final Element applyacl)
    {
        final List<Node> res = new ArrayList<Node>();
        // getElementsByTagName returns every descendant. The parent test below keeps only direct
        // children, so the when-acl elements of a nested choose-acl are left out.
        final NodeList nodes = applyacl.getElementsByTagName(WHEN_ACL_TAG);
        final int nLen = nodes.getLength();

        for (int i=0; i<nLen; i++)
        {
            final Node n = nodes.item(i);
            if (applyacl.equals(n.getParentNode()))
            {
                res.add(n);
            }
        }
        return res;
    }

    private List<Element> fillOtherwiseSiblings(final Element otherwise)
    {
        final List<Element> res = new ArrayList<Element>();
        // Walks backwards from the otherwise element. Only when-acl elements are collected; text
        // and comment nodes are skipped.
        Node sibling = otherwise.getPreviousSibling();
        while (sibling != null)
        {
            if (sibling.getNodeType() == Node.ELEMENT_NODE)
            {
                final Element e = (Element) sibling;
                if (e.getTagName().equals(ApplyACLInfo.WHEN_ACL_TAG))
                {
                   // Each match is put at index 0, so the finished list is in document order even
                   // though the walk runs backwards.
                   res.add(0, (Element) sibling);
                }
            }
            
            sibling = sibling.getPreviousSibling();
        }
        return res;
    }
    
    private List<Element> fillOtherwiseParentGuards(final Element otherwise)
    {
        final List<Element> res = new ArrayList<Element>();

        // Climbs to the top of the tree. The Document node is not an element and its parent is
        // null, which ends the loop.
        Node parent = otherwise.getParentNode();
        while (parent != null)
        {
            if (parent.getNodeType() == Node.ELEMENT_NODE)
            {
                final Element e = (Element) parent;
                if (ApplyACLInfo.isACLable(e.getTagName()))
                {
                   // Putting each ancestor at index 0 leaves the outermost guard first and the
                   // nearest last.
                   res.add(0, (Element) parent);
                }
            }
            
            parent = parent.getParentNode();
        }
        return res;
    }

    private void reset()
    {
        pattern                  =  null ;
        selectorType = APPLY_ACL_SELECTOR_DEFAULT ;
        priority     = APPLY_ACL_PRIORITY_DEFAULT ;
        this.chooseElements = null ; 
        this.otherwiseSiblings = null ; 
        this.otherwiseElement = null ;
    }
    
    /**
     * Conctl acceptability of the selector type
     */
    private boolean checkSelectorType(final String selectorType)
    {
        return ArrayUtils.contains(APPLY_ACL_SELECTOR_TYPES, selectorType);
    }
    
    /**
     * Sets the selector type 
     */    
    private void setSelectorType(final String selectorType)
    {
        if (!Utils.isVoid(selectorType))
        {
            if (checkSelectorType(selectorType))
            {
                this.selectorType = selectorType;
            }
            else
            {
                getLog().warn(
                    "Invalid ACL selector type (" + selectorType + ") in " + 
                    "document (" + getSource() + "). " + 
                    "Using selector (" + this.selectorType + ")"
                );
            }
        }
    }
    
    /**
     * Controls acceptability of the priority
     */
    private boolean checkPriority(final String priority)
    {
        return ArrayUtils.contains(APPLY_ACL_PRIORITIES, priority);
    }
    
    /**
     * Sets the priority
     */
    private void setPriority(final String priority)
    {
        // Unlike setSelectorType, an unknown or empty priority is dropped without a warning, and
        // the current value stays.
        if (checkPriority(priority))
        {
            this.priority = priority;
        }
    }
    
    /** 
     * Sets the selection pattern
     */
    private void setPattern(final String pattern)
    {
        this.pattern = pattern;
    }
    
    /** Gets the log */
    private final Log getLog()
    {
        return LogFactory.getLog(getClass());
    }
}

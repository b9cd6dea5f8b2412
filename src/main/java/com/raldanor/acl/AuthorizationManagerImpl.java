/*
 * Answers ACL permission checks and strips ACL-guarded markup from DOM documents, consulting the
 * single ACLDatabase owned by this instance. Both check methods go through doCheckACL, which sends
 * an otherwise-kind info to a recursive test and any other info to a database lookup; the
 * otherwise test requires every parent guard to pass and no sibling to pass. applyACL first
 * resolves every ef:choose-acl element and then every ef:apply-acl element. Each is either
 * replaced in its parent by the content it wraps or dropped together with that content, and the
 * caller's document is changed in place and returned.
 */
package com.raldanor.acl;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.timing.Traced;
import com.quaronia.usergroupmanager.UserGroupManagerFactory;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of the <tt>AuthorizationManager</tt> interface.
 */
public final class AuthorizationManagerImpl implements AuthorizationManager {

    /**
     * ACLDatabase is used to store all the ACLs and can be queried
     * by multiple info objects.
     */
    private final ACLDatabase itsDatabase = new ACLDatabase();

    /**
     * This is the class logger.
     * 
     * @return
     */
    private Log getLog() {
        // The logger is looked up from the factory on every call rather than held in a field.
        return LogFactory.getLog(getClass());
    }

    /**
     * This method returns the XML representation of the ACL status.
     * 
     * @return the ACL status
     */
    @Override
    @Traced
    public Element getAclStatus() {
        return itsDatabase.asXML();
    }

    /**
     * This method checks whether the specified action is granted
     * for the given parameters or not.
     * 
     * @param info
     * @param username
     * @param action
     * @return
     */
    @Override
    @Traced
    public boolean check(ApplyACLInfo info, String username, String action) {
        getLog().debug("BEGIN");
        try {
            // The finally block logs END even when the evaluation throws.
            return doCheckACL(info, username, action);
        } finally {
            getLog().debug("END");
        }
    }

    private boolean doCheckACL(ApplyACLInfo info, String username, String action) {
        // A null info grants access, because result starts true and only an existing info can
        // change it.
        boolean result = true;
        if (info != null) {
            if (info.isOtherwise()) {
                result = checkOtherwiseACL(info, username, action);
            } else {
                // A choose info also lands here, and checkApplyACL rejects it, so such an info
                // yields false.
                result = checkApplyACL(info, username, action);
            }
        }
        return result;
    }

    private boolean checkOtherwiseACL(ApplyACLInfo info, String username, String action) {
        // Denied by default, so an otherwise whose parents all pass but which has an empty sibling
        // list also returns false.
        boolean result = false;
        if (info != null && info.isOtherwise()) {

            if (getLog().isDebugEnabled()) {
                getLog().debug("evaluating ef:otherwise element");
            }

            if (checkOthwerwiseParents(info, username, action)) {
                if (!info.otherwiseSiblings().isEmpty()) {
                    result = true;
                    // The loop condition includes result, so evaluation stops at the first granted
                    // sibling; siblings go back through doCheckACL and may themselves be otherwise
                    // elements.
                    for (Iterator<Element> it = info.otherwiseSiblings().iterator(); it.hasNext()
                            && result;) {
                        final ApplyACLInfo otherhwisesibling = new ApplyACLInfo(it.next());
                        if (doCheckACL(otherhwisesibling, username, action)) {
                            if (getLog().isDebugEnabled()) {
                                getLog().debug(
                                    "ef:otherwise sibling (" + otherhwisesibling
                                            + ") is granted, ACL access denied");
                            }
                            result = false;
                        }
                    }
                }
            }
        }
        return result;
    }

    private boolean checkOthwerwiseParents(ApplyACLInfo info, String username, String action) {
        boolean result = true;
        // Starts granted, so an empty parent-guard list passes; the loop stops at the first parent
        // that is not granted.
        for (Iterator<Element> it = info.otherwiseParentGuards().iterator(); it.hasNext()
                && result;) {
            final ApplyACLInfo otherhwiseparent = new ApplyACLInfo(it.next());
            if (!doCheckACL(otherhwiseparent, username, action)) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug(
                        "ef:otherwise parent (" + otherhwiseparent
                                + ") is not granted, ACL access denied");
                }
                result = false;
            }
        }
        return result;
    }

    private boolean checkApplyACL(ApplyACLInfo info, String username, String action) {
        boolean result = false;
        if (info != null && !info.isOtherwise() && !info.isChoose()) {
            // select may return null when no ACL matches, and a null evaluator denies the check.
            final ApplyACLEvaluator acl = itsDatabase.select(info);
            if (getLog().isDebugEnabled()) {
                getLog().debug(
                    "info (" + info + "), username (" + username + ") and action (" + action
                            + ") gave acl (" + acl + ")");
            }
            result = (acl != null && acl.allow(username, action));
        }
        return result;
    }

    /**
     * The is a variant of the {@link AuthorizationManagerImpl#check(ApplyACLInfo, String, String)}
     * method, which checks an array of ApplyACLInfo(s)
     * 
     * @param infos
     * @param username
     * @param action
     * @return
     */
    @Override
    public boolean check(ApplyACLInfo[] infos, String username, String action) {
        getLog().debug("BEGIN (Using Array)");
        // A null or empty array grants access; otherwise the loop stops at the first denial, so
        // for granted, denied, granted only the first two are checked and false is returned.
        boolean result = true;
        try {
            if (infos != null && infos.length > 0) {
                for (int i = 0; i < infos.length && result; ++i) {
                    result = check(infos[i], username, action);
                }
            }
        } finally {
            getLog().debug("END (Using Array)");
        }
        return result;
    }

    /**
     * This method applies ACLs to a service page.
     * In particular, it hides all blocks of HTML guarded by ACLs that are
     * not visible for an user.
     * 
     * @param document
     * @param username
     * @param pluginPath
     * @return it returns a DOM document in which all blocks of HTML
     *         under ACL control are evaluated.
     */
    @Override
    @Traced
    public Document applyACL(Document document, String username, String pluginPath) {
        getLog().debug("BEGIN");

        // Choose elements are resolved first, so the apply-acl pass sees only apply-acl elements
        // that were in the branches kept, since discarded branches leave the document with their
        // choose element.
        removeChooseElements(document, username, pluginPath);
        removeApplyAclElements(document, username, pluginPath);

        getLog().debug("END");

        return document;
    }

    //
    // private helpers
    //

    private void removeChooseElements(Document document, String username, String pluginPath) {
        // getElementsByTagName returns a live list, so removing an element from the document also
        // drops it from this list.
        final NodeList choose = document.getElementsByTagName("ef:choose-acl");

        if (choose.getLength() > 0) {
            getLog().debug(
                "Removing choose-acl elements from source ("
                        + pluginPath + ")");
        }

        // Each pass must take item 0 out of the document, either by evaluateChoose or by removal;
        // otherwise this loop would never end.
        while (choose.getLength() > 0) {
            final Element chooseElement = (Element) choose.item(0);
            final ApplyACLInfo chooseacl = new ApplyACLInfo(chooseElement);
            chooseacl.setSource(pluginPath);
            if (chooseacl.isChoose()) {
                evaluateChoose(username, chooseacl, chooseElement);
            } else {
                removeFromParent(chooseElement);
                if (getLog().isDebugEnabled()) {
                    getLog().debug("removed wrong 'ef:choose-acl' element");
                }
            }
        }
    }

    private void evaluateChoose(String username, final ApplyACLInfo chooseacl,
            final Element chooseElement) {
        boolean evaluated = false;
        // The first when element whose ACL grants read wins, and any later ones are never
        // evaluated.
        for (final Iterator<Node> it = chooseacl.chooseElements().iterator(); it.hasNext()
                && !evaluated;) {
            final Element when = (Element) it.next();
            final ApplyACLInfo whenacl = new ApplyACLInfo(when);
            whenacl.setSource(chooseacl.getSource());
            final ApplyACLEvaluator acl = itsDatabase.select(whenacl);
            if (acl != null && acl.allow(username, "read")) {
                // The when's children are inserted before the choose element, which is then
                // removed, so the when wrapper and every other branch are discarded.
                moveNodes(chooseElement, when.getChildNodes(), chooseElement, //
                        "apply-acl (" + chooseacl.getPattern() + ") passed");
                evaluated = true;
            }
        }
        if (!evaluated) {
            // With no granted when, the otherwise content is kept; without an otherwise element
            // the whole choose block disappears.
            final Element otherwise = chooseacl.otherwiseElement();
            if (otherwise != null) {
                moveNodes(chooseElement, otherwise.getChildNodes(), chooseElement,
                        "removed ef:otherwise after inserting its children");
            } else {
                removeFromParent(chooseElement);
                if (getLog().isDebugEnabled()) {
                    getLog().debug("removed 'ef:choose-acl' element containing no 'ef:otherwise' element");
                }
            }
        }
    }

    private static void removeFromParent(Element element) {
        final Node parent = element.getParentNode();
        // An element already detached from the tree is left alone.
        if (parent != null) {
            parent.removeChild(element);
        }
    }

    private void removeApplyAclElements(Document document, String username, String pluginPath) {
        final NodeList acls = document.getElementsByTagName("ef:apply-acl");

        if (acls.getLength() > 0) {
            getLog().debug(
                "Removing apply-acl elements from source ("
                        + pluginPath + ")");
        }

        // Relies on the same live-list behaviour as the choose loop: each branch below removes
        // node, so the list shrinks by one per pass.
        while (acls.getLength() > 0) {
            final Element node = (Element) acls.item(0);
            if (getLog().isDebugEnabled()) {
                getLog().debug(
                    "checking " + node.getAttribute("select")
                            + " for user (" + username + ")");
            }
            final ApplyACLInfo info = new ApplyACLInfo(node);
            info.setSource(pluginPath);
            final ApplyACLEvaluator acl = itsDatabase.select(info);

            if (acl == null) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug(
                        "ACL is null. Select (" + node.getAttribute("select")
                                + ") for user (" + username + ")");
                }
                removeFromParent(node);
            } else {
                // Content is kept unless deny returns true for read; a null evaluator was already
                // handled above by removal.
                if (acl.deny(username, "read")) {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug(
                            "ACL is denied. Select ("
                                    + node.getAttribute("select")
                                    + ") for user (" + username + ")");
                    }
                    removeFromParent(node);
                } else {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug(
                            "ACL is allowed. Select ("
                                    + node.getAttribute("select")
                                    + ") for user (" + username + ")");
                    }
                    // Granted content is unwrapped: its children take the apply-acl element's
                    // place in the parent.
                    moveNodes(node, node.getChildNodes(), node, //
                            "apply-acl (" + info.getPattern() + ") passed");
                }
            }
        }
    }

    /**
     * Children are moved from last to first, each inserted before the one moved just before it.
     * Because the child list is live and shrinks as nodes move, walking backwards never skips a
     * node. For children A, B, C of wrapper W, C goes before W, then B before C, then A before B,
     * giving A B C W, and then W is removed.
     */
    private void moveNodes(Node nodeToRemove, NodeList children, Node beforeNode, String message) {
        final Node parent = nodeToRemove.getParentNode();

        final int childLen = children.getLength();
        if (parent != null) {
            if (childLen > 0) {
                Node lastNode = beforeNode;
                for (int j = childLen - 1; j >= 0; --j) {
                    final Node n = children.item(j);
                    parent.insertBefore(n, lastNode);
                    // If there are children, we keep on
                    // adding by pointing to the last inserted node
                    lastNode = n;
                }
            }
            // The wrapper is removed only after its children have been moved out, so no content is
            // lost with it.
            parent.removeChild(nodeToRemove);
            if (getLog().isDebugEnabled()) {
                getLog().debug(message);
            }
        } else {
            if (getLog().isDebugEnabled()) {
                getLog().debug(
                    "parent is null, childLen (" + childLen + "); couldn't do node move");
            }
        }
    }

    @Override
    public ACLDatabase getDatabase() {
        return itsDatabase;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdown() {
        // Shutdown only disposes all user group managers held by the factory; the ACL database is
        // left as it is.
        UserGroupManagerFactory.disposeAll();
    }

}

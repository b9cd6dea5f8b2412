/*
 * Gives XSLT extension bridges ACL checks for the user of the current context. check asks the
 * located AuthorizationManager whether that user may read the described resource. applyACL filters
 * a whole document for the user and the calling plugin path. createDocument fetches a document
 * from the located DocumentCache by the file's absolute path.
 */
package com.raldanor.xslt;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocumentCache;
import com.raldanor.common.utils.xml.DocumentCreateException;

import java.io.File;

import org.w3c.dom.Document;

public abstract class XsltAclBridge {

    protected XsltAclBridge() {
    }

    protected Log getLog() {
        return LogFactory.getLog(getClass());
    }

    protected boolean check(ApplyACLInfo applyACLInfo) {
        String username = getUsername();

        // The action is fixed to read. When the context has no user, getUsername yields null and
        // that null is passed to the authorization manager unchanged.
        String action = "read";
        AuthorizationManager am = authorizationManager();
        boolean check = am.check(applyACLInfo, username, action);

        if (getLog().isDebugEnabled()) {
            String result = (check) ? "granted" : "denied";
            getLog().debug(applyACLInfo + " " + result + " to username (" + username + ") on action (" + action + ")");
        }
        return check;
    }

    protected Document applyACL(Document doc) {
        return authorizationManager().applyACL(doc, getUsername(), ContextUtils.getContext().getCallingPluginPath());
    }

    protected String getUsername() {
        User user = ContextUtils.getContext().getUser();
        return (user != null) ? user.getUsername() : null;
    }

    /**
     * The authorization manager and the document cache are both looked up through Utils.locate on
     * every call, not held in fields.
     */
    protected AuthorizationManager authorizationManager() {
        return Utils.locate(AuthorizationManager.class);
    }

    protected DocumentCache documentCache() {
        return Utils.locate(DocumentCache.class);
    }

    protected Document createDocument(File file) throws DocumentCreateException {
        return documentCache().getDocumentClone(file.getAbsolutePath());
    }

}

/*
 * Builds an XML result listing the session remotes a user may pick for a given OS and grid. run
 * reads the os, grid and remote-list properties, keeps only ids found in the built-in default
 * list, and passes each to isRemoteAllowed. That method applies an optional per-remote OS filter
 * and then the fixed remote/OS grid table. Any failure is logged and rethrown as a generic
 * EFErrorException.
 */
package com.ef.servicemanager.editorconf.scriptlets;

import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.ef.servicemanager.Utils;
import com.ef.servicemanager.scriptlets.AbstractServiceManagerScriptlet;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This scriptlet returns a list of available DCV2 remote for a specified OS and Grid.
 * It generates an XML representation of the Remotes.
 * VDI_EDITOR_REMOTES_ARCH_[dcv2/dcv2sm] defines which OSs are supported
 */
public class GetSessionRemotes extends AbstractServiceManagerScriptlet {

    private static final String VDI_EDITOR_REMOTES_CONF = "VDI_EDITOR_REMOTES";
    private static final String ALL_GRID = "*";
    private static final String SESSION_REMOTES_TAG = "ef:session-remotes";
    private static final String SESSION_REMOTE_TAG = "ef:session-remote";
    private static final String EDITOR_REMOTES_DEFAULT = "dcv2,dcv2sm";

    /**
     * Grid access rule for one remote/OS pair: a grid must match the white list, where "*" matches
     * any grid, and must not appear in the black list.
     */
    private static class ACLGridList {
        private final List<String> whiteList;
        private final List<String> blackList;

        ACLGridList(List<String> whiteList, List<String> blackList) {
            this.whiteList = whiteList;
            this.blackList = blackList;
        }

        public List<String> getWhiteList() {
            return whiteList;
        }

        public List<String> getBlackList() {
            return blackList;
        }
    }

    /**
     * Keyed by remote id, then OS. A pair with no entry is never allowed, so dcv2 on windows is
     * always rejected.
     */
    private final Table<String, String, ACLGridList> remoteGridMappingTable = new ImmutableTable.Builder<String, String, ACLGridList>()
            .put("dcv2", "linux", new ACLGridList(Collections.singletonList("*"), Collections.singletonList("dcvsm")))
            .put("dcv2sm", "linux", new ACLGridList(Collections.singletonList("dcvsm"), new ArrayList<>()))
            .put("dcv2sm", "windows", new ACLGridList(Collections.singletonList("dcvsm"), new ArrayList<>()))
            .build();


    /**
     * Display text written as each remote element's content; its keys match the default ids, so
     * filtered ids always have a name.
     */
    private static final Map<String, String> REMOTE_NAME_MAP = new HashMap<>();

    static {
        REMOTE_NAME_MAP.put("dcv2", "DCV");
        REMOTE_NAME_MAP.put("dcv2sm", "DCV via Session Manager (2020.2+)");
    }

    public GetSessionRemotes(final ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
    }

    public final Element run() throws EFErrorException {
        Document doc;
        doc = XMLUtils.emptyDocument();
        Element result = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:result");
        doc.appendChild(result);
        try {
            // Empty defaults for os and grid mean only a "*" white list can match them.
            String os = getProperty("os", "");
            String grid = getProperty("grid", "");
            String sessionRemotes = getProperty(VDI_EDITOR_REMOTES_CONF, EDITOR_REMOTES_DEFAULT);

            // Iteration order of this set decides the order of the emitted remote elements.
            Set<String> sessionRemotesSet = Utils.getOrderedSet(sessionRemotes);

            Element sessionRemotesElement = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", SESSION_REMOTES_TAG);
            result.appendChild(sessionRemotesElement);

            // Configured ids outside "dcv2,dcv2sm" are dropped silently, since they have neither a
            // table entry nor a display name.
            Set<String> sessionRemotesSetDefault = new HashSet<>(Arrays.asList(EDITOR_REMOTES_DEFAULT.trim().split(",")));
            for (String sessionRemote : sessionRemotesSet) {
                // Trimmed so the id matches the default set, the property key and the table key.
                String remoteId = sessionRemote.trim();
                if (sessionRemotesSetDefault.contains(remoteId) && isRemoteAllowed(remoteId, os, grid)) {
                    Element sessionRemoteElement = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", SESSION_REMOTE_TAG);
                    sessionRemotesElement.appendChild(sessionRemoteElement);
                    sessionRemoteElement.setAttribute("id", remoteId);
                    sessionRemoteElement.setTextContent(REMOTE_NAME_MAP.get(remoteId));
                }
            }

            return result;
        } catch (Exception e) {
            raldanor().getLog("service-manager").error("Error getting Remote list", e);
            throw new EFErrorException("Service Manager Error", "Error getting Remote list.");
        }
    }

    private boolean isRemoteAllowed(String remoteId, String os, String grid) {
        boolean isAllowed = false;
        // A VDI_EDITOR_REMOTES_ARCH_<id> property narrows the OSs for that remote before the grid
        // table is checked.
        String remoteArchConfig = getProperty("VDI_EDITOR_REMOTES_ARCH_" + remoteId, "");
        // With no per-remote OS list, the table alone decides.
        if (EfUtils.isVoid(remoteArchConfig)) {
            isAllowed = isRemoteMappingAllowed(remoteId, os, grid);
        } else {
            Set<String> remoteArchSet = Utils.getOrderedSet(remoteArchConfig);
            // The OS must match a listed entry exactly; if it does not, the table is never
            // consulted.
            if (remoteArchSet.contains(os)) {
                isAllowed = isRemoteMappingAllowed(remoteId, os, grid);
            }
        }
        return isAllowed;
    }

    private boolean isRemoteMappingAllowed(String remote, String os, String grid) {
        boolean isAllowed = false;
        if (remoteGridMappingTable.contains(remote, os)) {
            ACLGridList aclGridList = remoteGridMappingTable.get(remote, os);
            assert aclGridList != null;
            // The black list overrides the white list. For dcv2 on linux with grid "dcvsm", "*"
            // matches but the black list rejects it. For dcv2sm on linux with grid "dcvsm", the
            // remote is allowed. For dcv2sm on windows with grid "other", it is rejected.
            if ((aclGridList.getWhiteList().contains(ALL_GRID) || aclGridList.getWhiteList().contains(grid)) && !aclGridList.getBlackList().contains(grid)) {
                isAllowed = true;
            }
        }
        return isAllowed;
    }
}

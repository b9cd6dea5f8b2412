/*
 * Builds a lookup of delegate session states once per update run. The constructor groups the
 * wrappers by delegate and cluster, calls each delegate's list.sessions once per group and stores
 * the parsed replies. getDelegateSession then answers from memory. A group whose service is
 * missing or fails gets no entry, and its lookups report Unknown instead of an error.
 */
package com.ef.interactive;

import com.ef.EfUtils;
import com.ef.EfUtils.DelegateSessionStatus;
import com.ef.ServiceParametersBuilder;
import com.ef.XMLUtils;
import com.ef.interactive.utils.ExecuteException;
import com.ef.interactive.utils.TagNotFoundException;
import com.ef.interactive.utils.Utils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The delegate sessions of a set of sessions, read from their delegates: one
 * <code>//interactive.&lt;delegate&gt;/list.sessions</code> per delegate and cluster (for a
 * single session, with its <code>delegateSessionId</code>), answering an
 * <code>ia:delegate-session-list</code>.
 */
class DelegateSessionMap {

    private final ScriptletEnvironment raldanor;

    /** By delegate and cluster, the delegate sessions by id; no entry when the list could not be read. */
    private final Map<List<String>, Map<String, DelegateSession>> sessions = new HashMap<>();

    DelegateSessionMap(ScriptletEnvironment raldanor, List<DelegateSessionWrapper> wrappers) {
        this.raldanor = raldanor;
        final Map<List<String>, List<String>> ids = new HashMap<>();
        for (DelegateSessionWrapper wrapper : wrappers) {
            // Wrappers without a delegate session id or a delegate are left out; their lookups
            // find no entry and report Unknown.
            if (!EfUtils.isVoid(wrapper.getDelegateSessionId()) && !EfUtils.isVoid(wrapper.getDelegate())) {
                ids.computeIfAbsent(key(wrapper.getDelegate(), wrapper.getCluster()), k -> new ArrayList<>())
                        .add(wrapper.getDelegateSessionId());
            }
        }
        for (Map.Entry<List<String>, List<String>> entry : ids.entrySet()) {
            // With exactly one id in a group, only that session is asked for. With two or more, no
            // id is passed and the whole list is fetched: ids a and b of delegate d fetch all of
            // d's sessions.
            load(entry.getKey(), entry.getValue().size() == 1 ? entry.getValue().get(0) : null);
        }
    }

    /**
     * @return the delegate session; Unknown when its delegate does not list it or the list could
     *         not be read
     */
    DelegateSession getDelegateSession(String delegateSessionId, String cluster, String delegate) {
        final Map<String, DelegateSession> list = sessions.get(key(delegate, cluster));
        final DelegateSession session = list == null ? null : list.get(delegateSessionId);
        // A fresh Unknown session is made on every miss, whether the group or the id is absent, so
        // the two cases look the same to callers.
        return session != null ? session : new DelegateSession(DelegateSessionStatus.Unknown, null);
    }

    private void load(List<String> key, String delegateSessionId) {
        final ServiceDetails service = Utils.getDelegateService(raldanor, key.get(0), "list.sessions");
        // A delegate without the service is logged and gets no entry; the constructor goes on with
        // the other groups.
        if (service == null) {
            raldanor.getLog(DelegateSessionMap.class.getName()).warn(String.format("Delegate (%s) has no list.sessions service", key.get(0)));
            return;
        }
        // The cluster comes from the key, so a null cluster is sent as an empty string.
        final ServiceParametersBuilder builder = ServiceParametersBuilder.newHashMap()
                .put("cluster", key.get(1))
                .putUnlessEmpty("delegateSessionId", delegateSessionId);
        final Element list;
        try {
            list = Utils.execute(raldanor, service, "ia:delegate-session-list", builder);
        } catch (ExecuteException | TagNotFoundException e) {
            // Execution and missing-tag failures are only logged, so one unreachable delegate does
            // not stop the others.
            raldanor.getLog(DelegateSessionMap.class.getName()).warn(String.format("Cannot list the sessions of delegate (%s), cluster (%s)",
                    key.get(0), key.get(1)), e);
            return;
        }
        final Map<String, DelegateSession> byId = new HashMap<>();
        final NodeList nodes = list.getElementsByTagName("ia:delegate-session");
        for (int i = 0; i < nodes.getLength(); i++) {
            final Element session = (Element) nodes.item(i);
            final Element status = XMLUtils.getFirstElementByTagName(session, "ia:status");
            final Element host = XMLUtils.getFirstElementByTagName(session, "ia:execution-host");
            // Keyed by the id attribute. A missing ia:status gives forName(null), a missing host
            // stays null, and a repeated id keeps the last one.
            byId.put(session.getAttribute("id"), new DelegateSession(
                    DelegateSessionStatus.forName(status == null ? null : status.getAttribute("ef")),
                    host == null ? null : host.getTextContent().trim()));
        }
        // The group is stored only after the whole reply is parsed, so a failed call leaves no
        // partial entry.
        sessions.put(key, byId);
    }

    /**
     * Arrays.asList compares elements in equals and hashCode, so equal delegate and cluster
     * strings hit the same entry; a null and an empty cluster share one.
     */
    private static List<String> key(String delegate, String cluster) {
        return Arrays.asList(delegate, cluster == null ? "" : cluster);
    }
}

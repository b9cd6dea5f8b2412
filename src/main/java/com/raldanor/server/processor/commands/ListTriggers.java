/*
 * Expands every list-triggers element in a DOM request document for the user found in the
 * environment. Each element gets a trigger filter from its filter attribute, is renamed to
 * ef:list-triggers, and receives one child node per trigger returned by the ServiceScheduler found
 * through Utils.locate. Without a user nothing is changed and only a warning is logged. The
 * document passed in is returned.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.scheduler.ServiceScheduler;
import com.raldanor.scheduler.TriggerDetails;
import com.raldanor.server.processor.AbstractCommand;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This command processes the &lt;ef:list-triggers&gt; XML tag
 */
public class ListTriggers extends AbstractCommand {

    private static final String EF_LIST_TRIGGERS = "ef:list-triggers";

    protected String getPostProcessingTag() {
        return EF_LIST_TRIGGERS;
    }

    /**
     * The scheduler is located on every call, so each processed element makes its own lookup and
     * query with the filter chosen for it.
     */
    List<TriggerDetails> getTriggersList(final User user,
            final ServiceScheduler.TriggerTypeFilter triggerFilter) {
        return Utils.locate(ServiceScheduler.class).getTriggers(user,
                triggerFilter);
    }

    @Override
    public Document execute(Document document,
            final Map<String, Object> environment) {
        // retrieve the post processing elements
        final NodeList listTriggersList = document
                .getElementsByTagName(getPostProcessingTag());
        if (this.getLog().isDebugEnabled()) {
            this.getLog().debug(
                    "found (" + listTriggersList.getLength() + ") "
                            + getPostProcessingTag() + " tags");
        }
        final User user = this.getUser(environment);
        if (user != null) {
            if (this.getLog().isDebugEnabled()) {
                this.getLog().debug("found user(" + user.getUsername() + ")");
            }
            for (final Element listTriggersElement : getTags(document, getPostProcessingTag())) {
                processListTriggers(listTriggersElement, user);
            }
        } else {
            getLog().warn("user is NULL!");
        }
        if (this.getLog().isDebugEnabled()) {
            try {
                final String xml = XMLUtils.nodeToString(document);
                this.getLog().debug(xml);
            } catch (final Exception e) {
                // too bad
            }
        }
        return document;
    }

    private void processListTriggers(Element listTriggersElement,
            final User user) {
        final ServiceScheduler.TriggerTypeFilter triggerFilter;
        final String filter = listTriggersElement
                .getAttribute("filter");
        // A missing attribute reads as an empty string in DOM, so it falls through to BOTH. So
        // does any value other than exactly user or system, because the comparison is
        // case-sensitive.
        if (filter.equals("user")) {
            triggerFilter = ServiceScheduler.TriggerTypeFilter.USER;
        } else if (filter.equals("system")) {
            triggerFilter = ServiceScheduler.TriggerTypeFilter.SYSTEM;
        } else {
            triggerFilter = ServiceScheduler.TriggerTypeFilter.BOTH;
        }

        // rename the element in place to ef:list-triggers, keeping its
        // namespace
        listTriggersElement = (Element) listTriggersElement
                .getOwnerDocument().renameNode(listTriggersElement,
                        listTriggersElement.getNamespaceURI(),
                        EF_LIST_TRIGGERS);

        // For every trigger on the list append the corresponding struct
        final List<TriggerDetails> triggers = getTriggersList(user,
                triggerFilter);
        // Children are appended to the node returned by renameNode, which DOM allows to differ
        // from the original when it cannot be renamed in place. The reassignment above therefore
        // keeps the triggers on the element that stays in the document.
        for (TriggerDetails trigger : triggers) {
            // adoptNode makes this document the owner of the trigger node, since appending a node
            // owned by a different document raises WRONG_DOCUMENT_ERR.
            listTriggersElement.appendChild(listTriggersElement
                    .getOwnerDocument().adoptNode(trigger.toNode()));
        }

    }

}

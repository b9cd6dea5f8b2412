/*
 * Handles post-processing tags whose name a subclass supplies. For each matching element it reads
 * the id, group and system attributes, looks up the trigger through the located ServiceScheduler,
 * and hands it to the subclass's performAction. An element whose action succeeds is removed from
 * the document. One whose action throws CommandExecutionException is replaced by an ErrorService
 * node carrying the message. When the environment yields no user, no tag is touched, and the
 * document is returned either way.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.service.ErrorService;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.scheduler.ServiceScheduler;
import com.raldanor.scheduler.TriggerDetails;
import com.raldanor.server.processor.AbstractCommand;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractTriggerCommand extends AbstractCommand {

    protected AbstractTriggerCommand() {
        super();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.raldanor.server.processor.Command#execute(org.w3c.dom.Document,
     * java.util.Map)
     */
    @Override
    public Document execute(Document document, Map<String, Object> environment) {

        final User user = getUser(environment);
        // The scheduler is located once per call, before the user check, and shared by every tag
        // in the document.
        ServiceScheduler scheduler = Utils.locate(ServiceScheduler.class);
        if (user != null) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("found user(" + user.getUsername() + ")");
            }

            List<Element> triggerCommandList = getTags(document, getPostProcessingTag());
            for (Element triggerCommandElement : triggerCommandList) {
                try {
                    processTriggerCommand(triggerCommandElement, user, scheduler);
                    // Removal happens only after processTriggerCommand returns normally, so a tag
                    // that succeeded leaves nothing behind in the output. A failed tag reaches the
                    // catch below instead and is swapped for an error node.
                    XMLUtils.removeNode(triggerCommandElement);
                } catch (CommandExecutionException e) {
                    getLog().error("Cannot execute post-processing tag (" + getPostProcessingTag() + ")", e);
                    ErrorService errorService = new ErrorService(e.getMessage(), null);
                    XMLUtils.replaceNodeWithNode(triggerCommandElement, errorService.toNode());
                }
            }
        } else {
            getLog().warn("user is NULL!");
        }
        return document;
    }

    private void processTriggerCommand(Element triggerActionElement, User user, ServiceScheduler scheduler) throws CommandExecutionException {
        String id = triggerActionElement.getAttribute("id");
        if (id == null) {
            String msg = "Missing id attribute in <" + getPostProcessingTag() + ">";
            throw new CommandExecutionException(msg);
        }
        String group;
        if (triggerActionElement.hasAttribute("group")) {
            group = triggerActionElement.getAttribute("group");
        } else {
            // A tag without a group attribute addresses the "RaldaNor" group.
            group = "RaldaNor";
        }

        // An absent system attribute yields false. The flag is passed straight to the scheduler
        // lookup along with id and group.
        boolean isSystem = XMLUtils.getAttributeAsBoolean(triggerActionElement, "system", false, getLog());
        TriggerDetails trigger;
        try {
            // An authorization failure is rewrapped as CommandExecutionException so the loop in
            // execute turns it into an error node rather than letting it escape.
            trigger = scheduler.getTrigger(id, group, isSystem);
        } catch (UnauthorizedOperationException e) {
            throw new CommandExecutionException("User (" + user + ") is not authorized to operate on trigger (" + group + "." + id + ")", e);
        }
        // id and group are passed alongside the trigger because the lookup result may be null;
        // DeleteTrigger builds its log message from them in that case.
        performAction(trigger, id, group, user, triggerActionElement);
    }

    /**
     * Implementations signal failure by throwing CommandExecutionException, which replaces the tag
     * with an error node. Returning normally removes the tag. DeleteTrigger treats a null trigger
     * as nothing to do.
     */
    protected abstract void performAction(TriggerDetails trigger, String id, String group, User user, Element triggerActionElement) throws CommandExecutionException;

    /**
     * The tag name is used both to select elements from the document and inside error messages.
     */
    protected abstract String getPostProcessingTag();
}

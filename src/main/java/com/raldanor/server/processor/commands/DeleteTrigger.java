/*
 * Handles ef:delete-trigger tags by deleting the trigger the base class looked up. A trigger that
 * cannot be found is logged and skipped, so its tag is removed just as after a successful delete.
 * A false return from delete and an authorization failure both become CommandExecutionException,
 * which the base class turns into an error node.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.scheduler.TriggerDetails;

import org.w3c.dom.Element;

public class DeleteTrigger extends AbstractTriggerCommand {

    /*
     * (non-Javadoc)
     *
     * @see com.raldanor.server.processor.commands.AbstractTriggerCommand#
     * getPostProcessingTag()
     */
    @Override
    protected String getPostProcessingTag() {
        return "ef:delete-trigger";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.raldanor.server.processor.commands.AbstractTriggerCommand#
     * performAction (com.raldanor.scheduler.TriggerDetails,
     * java.lang.String, java.lang.String, com.raldanor.common.User,
     * org.w3c.dom.Element)
     */
    @Override
    protected void performAction(TriggerDetails trigger, String id, String group, User user, Element triggerActionElement) throws CommandExecutionException {
        if (trigger == null) {
            getLog().info("Trying to delete unavailable trigger (" + group + "." + id + "), ignoring...");
            return;
        }
        try {
            boolean ok = trigger.delete();
            // delete reports failure through its return value rather than an exception, so false
            // is converted here to reach the base class's error handling.
            if (!ok) {
                throw new CommandExecutionException("Cannot delete the trigger (" + trigger + ")");
            }
        } catch (UnauthorizedOperationException e) {
            throw new CommandExecutionException("User (" + user + ") is not authorized to delete the trigger (" + trigger + ")", e);
        }
    }
}

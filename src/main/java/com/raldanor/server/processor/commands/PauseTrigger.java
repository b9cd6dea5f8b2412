/*
 * Supplies the ef:pause-trigger tag name and the pause step to AbstractTriggerCommand.
 * performAction pauses the trigger it is given. A null trigger is logged and ignored, while a
 * refused pause or missing authorization is turned into a CommandExecutionException.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.scheduler.TriggerDetails;

import org.w3c.dom.Element;

/**
 * Tries to pause the triggers identified in a response.
 */
public class PauseTrigger extends AbstractTriggerCommand {

    @Override
    protected String getPostProcessingTag() {
        return "ef:pause-trigger";
    }

    @Override
    protected void performAction(TriggerDetails trigger, String id,
            String group, User user, Element triggerActionElement) throws CommandExecutionException {

        // A null trigger ends the call quietly at info level, with group.id in the message, and no
        // exception is raised for it.
        if (trigger == null) {
            getLog().info(
                    new StringBuilder()
                            .append("Trying to pause unavailable trigger (")
                            .append(group)
                            .append(".")
                            .append(id)
                            .append("), ignoring...")
                            .toString());
            return;
        }

        try {
            // When pause() returns false, the failure is reported by throwing rather than ignored.
            if (!trigger.pause()) {
                throw new CommandExecutionException(
                        new StringBuilder()
                                .append("Cannot pause the trigger (")
                                .append(trigger)
                                .append(")")
                                .toString());
            }
        } catch (UnauthorizedOperationException e) {
            // The UnauthorizedOperationException is kept as the cause of the thrown
            // CommandExecutionException.
            throw new CommandExecutionException(new StringBuilder()
                    .append("User (")
                    .append(user)
                    .append(")")
                    .append(" is not authorized to pause the trigger (")
                    .append(trigger).append(")")
                    .toString(), e);
        }
    }

}

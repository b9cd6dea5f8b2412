/*
 * Supplies the ef:resume-trigger tag name and the resume step to AbstractTriggerCommand, in the
 * same way as PauseTrigger. A null trigger is logged at info level and ignored. A false result
 * from resume(), or an UnauthorizedOperationException, becomes a CommandExecutionException.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.scheduler.TriggerDetails;

import org.w3c.dom.Element;

/**
 * Tries to resume the triggers identified in a response.
 */
public class ResumeTrigger extends AbstractTriggerCommand {

    @Override
    protected String getPostProcessingTag() {
        return "ef:resume-trigger";
    }

    @Override
    protected void performAction(TriggerDetails trigger, String id,
            String group, User user, Element triggerActionElement)
            throws CommandExecutionException {

        // Returns without error; the group and id appear in the info message as group.id.
        if (trigger == null) {
            getLog().info(
                    new StringBuilder()
                            .append("Trying to resume unavailable trigger (")
                            .append(group)
                            .append(".")
                            .append(id)
                            .append("), ignoring...")
                            .toString());
            return;
        }

        try {
            // A false return from resume() is treated as a failure and thrown.
            if (!trigger.resume()) {
                throw new CommandExecutionException(
                        new StringBuilder()
                                .append("Cannot resume the trigger (")
                                .append(trigger).append(")").toString());
            }
        } catch (UnauthorizedOperationException e) {
            // The authorization exception becomes the cause of the thrown
            // CommandExecutionException.
            throw new CommandExecutionException(new StringBuilder().append("User (")
                    .append(user)
                    .append(") is not authorized to resume the trigger (")
                    .append(trigger).append(")").toString(), e);
        }
    }
}

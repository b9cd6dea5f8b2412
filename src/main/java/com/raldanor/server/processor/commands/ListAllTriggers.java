/*
 * A ListTriggers variant bound to ef:list-all-triggers tags. Its trigger list comes straight from
 * the located ServiceScheduler, filtered only by trigger type; the user argument is not consulted
 * here.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.scheduler.ServiceScheduler;
import com.raldanor.scheduler.TriggerDetails;

import java.util.List;

public class ListAllTriggers extends ListTriggers {

    /*
     * (non-Javadoc)
     *
     * @see com.raldanor.server.processor.commands.ListTriggers#
     * getPostProcessingTag ()
     */
    @Override
    protected String getPostProcessingTag() {
        return "ef:list-all-triggers";
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.raldanor.server.processor.commands.ListTriggers#getTriggersList(
     * com.raldanor.common.User,
     * com.raldanor.scheduler.ServiceScheduler.TriggerTypeFilter)
     */
    @Override
    List<TriggerDetails> getTriggersList(User user, ServiceScheduler.TriggerTypeFilter triggerFilter) {
        // The scheduler is located on every call rather than held in a field.
        ServiceScheduler scheduler = Utils.locate(ServiceScheduler.class);
        return scheduler.getTriggers(triggerFilter);
    }
}

package com.raldanor.scheduler;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.acl.AuthorizationManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.DateFormatter;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;

import java.util.Date;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This is a render class, a sort of bean class to describe the trigger status
 * and its related information.
 */
public class TriggerDetails extends TriggerImpl implements CronTrigger,
        SimpleTrigger {

    /**
     * Constant names must match the Quartz Trigger.TriggerState names one to one, because getState
     * converts by name. UNKNOWN has no Quartz counterpart and is produced only when the scheduler
     * cannot be queried.
     */
    public enum State {
        /** none means the trigger has been deleted */
        NONE,
        /** normal means the trigger can be fired */
        NORMAL,
        /**
         * paused means the trigger has been paused. Note that in turn the
         * related job has been paused too.
         */
        PAUSED,
        /**
         * complete means the trigger has already been fired and is waiting to
         * be deleted
         */
        COMPLETE,
        /** error means some exception occurred */
        ERROR,
        /**
         * blocked means that the trigger is the trigger associated to a
         * stateful Quartz job and therefore when performing the associated
         * ServiceJob is not possible to fire other triggers related to the same
         * service
         */
        BLOCKED,
        /** if the state cannot be retrieved. */
        UNKNOWN
    }

    /**
     * toString yields the lowercase form written into the "type" attribute of the rendered
     * element.
     */
    public enum Type {
        SIMPLE("simple"), CRON("cron");

        @Override
        public String toString() {
            return this.name;
        }

        private String name;

        private Type(String name) {
            this.name = name;
        }
    }

    private final Scheduler scheduler;

    /**
     * Persistence is computed once here from the job stored in the scheduler, so later changes to
     * that job are not reflected by isPersistent().
     */
    TriggerDetails(org.quartz.Trigger trigger, Scheduler scheduler) {
        super(trigger, isPersistent(scheduler, trigger));
        this.scheduler = scheduler;
    }

    /**
     * Static because it runs inside the super(...) argument, before this instance exists. If the
     * scheduler cannot be queried, the trigger is treated as not persistent.
     */
    private static boolean isPersistent(Scheduler scheduler,
            org.quartz.Trigger trigger) {
        boolean isPersistent = false;
        JobKey key = trigger.getJobKey();
        try {
            JobDetail job = scheduler.getJobDetail(key);
            isPersistent = ServiceScheduler.isPersistent(job);
        } catch (SchedulerException e) {
            LogFactory.getLog(TriggerDetails.class).error(
                    "Cannot find Quartz job associated to trigger ("
                            + trigger.getKey() + ")");
        }
        return isPersistent;

    }

    /**
     * @return simple if the inner Trigger is a SimpleTrigger or cron if the
     *         inner Trigger is a CronTrigger.
     */
    public Type getType() {
        // Any trigger that is not a Quartz SimpleTrigger is reported as CRON.
        if (getTrigger() instanceof org.quartz.SimpleTrigger) {
            return Type.SIMPLE;
        } else {
            return Type.CRON;
        }
    }

    /**
     * @return the submission time
     */
    public Date getSubmissionTime() {
        final JobDataMap map = getJobDataMap();
        // Without job data the epoch (new Date(0)) is returned. With job data that lacks the
        // entry, the result is null.
        return map == null ? new Date(0) : (Date) map
                .get("SUBMISSION_TIME");
    }

    /**
     * Each call reads the JobDetail again from the scheduler. Null means the job no longer exists
     * or could not be read, and each caller substitutes its own fallback.
     */
    private JobDataMap getJobDataMap() {
        JobDetail job;
        try {
            job = scheduler.getJobDetail(getTrigger().getJobKey());
            return job != null ? job.getJobDataMap() : null;
        } catch (SchedulerException e) {
            getLog().warn(
                    "Cannot get the JobDetails of trigger (" + this + ")", e);
            return null;
        }
    }

    public String getServiceURI() {
        final JobDataMap map = getJobDataMap();
        return map == null ? null : map.getString("SERVICE_URI");
    }

    public String getServiceSdf() {
        final JobDataMap map = getJobDataMap();
        return map == null ? null : map.getString("SERVICE_SDF");
    }

    /**
     * @return return the user that is running the trigger.
     */
    public User getUser() {
        final JobDataMap map = getJobDataMap();
        return map == null ? new User("") : (User) map
                .get("USER");
    }

    public State getState() {
        try {
            org.quartz.Trigger.TriggerState state = scheduler
                    .getTriggerState(getTrigger().getKey());
            return State.valueOf(state.name());
        } catch (SchedulerException e) {
            getLog().warn(
                    "Cannot get the state of trigger (" + getGroup() + "."
                            + getId() + ")", e);
            return State.UNKNOWN;
        }
    }

    /**
     * @return the last time the trigger has been fired, null if not.
     */
    public Date getPreviousFireTime() {
        return getTrigger().getPreviousFireTime();
    }

    /**
     * @return the times that the specific trigger has been activated.
     */
    public int getTimesTriggered() {
        JobDataMap map = getJobDataMap();
        // -1 marks job data that could not be read, so it is not confused with a trigger that has
        // fired zero times.
        return map == null ? -1 : map.getInt("TIMES_FIRED");
    }

    /**
     * @return the next time when the trigger will be fired.
     */
    public Date getNextFireTime() {
        return getTrigger().getNextFireTime();
    }

    /**
     * @return the number of times the trigger will be fired (the Quartz repeat
     *         count plus one), or the negative Quartz value when it repeats
     *         indefinitely; -1 if the trigger is not a SimpleTrigger
     */
    public int getRepeatCount() {
        if (getType() == Type.SIMPLE) {
            org.quartz.SimpleTrigger sTrigger = (org.quartz.SimpleTrigger) getTrigger();
            int count = sTrigger.getRepeatCount();

            // Quartz counts repeats after the first firing, so a repeat count of 3 means 4
            // firings. Negative values (repeat indefinitely) pass through unchanged.
            return count < 0 ? count : count + 1;

        }
        // Callers get -1 rather than an exception, and the error is only logged.
        getLog().error(
                "Cannot call getRepeatCount() method on (" + getType()
                        + ") trigger");
        return -1;
    }

    /**
     * @return the relative time between each activation, in seconds.
     */
    public int getRepeatInterval() {
        if (getType() == Type.SIMPLE) {
                org.quartz.SimpleTrigger sTrigger = (org.quartz.SimpleTrigger) getTrigger();
                long count = sTrigger.getRepeatInterval();
                // Quartz stores milliseconds and integer division truncates, so 90500 ms reports
                // as 90 seconds.
                return (int) (count / 1000);
        }
        getLog().error(
                "Cannot call getRepeatInterval() method on (" + getType()
                        + ") trigger");
        return 0;
    }

    /**
     * @see CronTrigger#getCronExpression()
     */
    @Override
    public String getCronExpression() {
        if (getType() == Type.CRON) {
            final org.quartz.CronTrigger trigger = (org.quartz.CronTrigger) getTrigger();
            return trigger.getCronExpression();
        }

        getLog().error(
                "Cannot call getCronExpression() method on (" + getType()
                        + ") trigger");
        return null;
    }

    /**
     * @see CronTrigger#getExpressionSummary()
     */
    @Override
    public String getExpressionSummary() {
        if (getType() == Type.CRON) {
            final org.quartz.CronTrigger trigger = (org.quartz.CronTrigger) getTrigger();
            return trigger.getExpressionSummary();
        }

        getLog().error(
                "Cannot call getExpressionSummary() method on (" + getType()
                        + ") trigger");
        return null;
    }

    /**
     * Complete TriggerDetails to DOM representation.
     * 
     * @return the trigger element
     */
    public Node toNode() {
        // Retrieve the document to build the Node.
        final DocParser parser = Utils.locate(DocParser.class);
        final Document doc = parser.newDocument();

        // 1. Create the trigger node, with type as attribute.
        final Element trigger = doc.createElementNS(
                "http://www.raldanor.com/2000/RaldaNor", "ef:trigger");
        // Appending makes the trigger element the document root. The method returns that element
        // rather than the document.
        doc.appendChild(trigger);
        trigger.setAttribute("type", getType().toString());

        // 2. Basic info serialization
        // 2.1 ID and group attributes
        trigger.setAttribute("id", getId());
        trigger.setAttribute("group", getGroup());
        // 2.1.1 system trigger
        if (isSystemTrigger()) {
            // The attribute is written only for system triggers. User triggers omit it instead of
            // writing "false".
            trigger.setAttribute("system", "true");
        }
        // 2.1.2 persistent attribute
        trigger.setAttribute("persistent", "" + isPersistent());

        // 2.2 Description
        if (!Utils.isVoid(getDescription())) {
            Element desc = doc.createElement("ef:description");
            desc.setTextContent(getDescription());
            trigger.appendChild(desc);
        }
        // 2.3 State
        Element state = doc.createElement("ef:state");
        // The scheduler is queried at render time, so the state reflects this moment, not
        // construction time.
        state.setTextContent(getState().name());
        trigger.appendChild(state);
        // 2.5 User
        Element user = doc.createElement("ef:user");
        user.setTextContent(getUser().getUsername());
        user.setAttribute("loginname", getUser().getLoginName());
        if (!Utils.isVoid(getUser().getDomain())) {
            user.setAttribute("domain", getUser().getDomain());
        }
        trigger.appendChild(user);
        // 2.6 URI and SDF
        Element uri = doc.createElement("ef:service");
        // The URI is null when job data cannot be read, which leaves the element with no text.
        uri.setTextContent(getServiceURI());
        if (!Utils.isVoid(getServiceSdf())) {
            uri.setAttribute("sdf", getServiceSdf());
        }
        trigger.appendChild(uri);
        // 2.7 Priority
        Element p = doc.createElement("ef:priority");
        p.setTextContent(Integer.toString(getPriority()));
        trigger.appendChild(p);
        // 2.8 Start time
        Element start = doc.createElement("ef:start-time");
        start.setTextContent(DateFormatter.formatDateAsRFC3339(getStartTime()));
        trigger.appendChild(start);
        // 2.9 End time
        if (getEndTime() != null) {
            Element end = doc.createElement("ef:end-time");
            end.setTextContent(DateFormatter.formatDateAsRFC3339(getEndTime()));
            trigger.appendChild(end);
        }
        // 2.10. Misfire
        Element mis = doc.createElement("ef:misfire-instruction");
        mis.setTextContent(getMisfireInstruction().name());
        trigger.appendChild(mis);
        // 2.11. Submission time
        Element st = doc.createElement("ef:submission-time");
        // When no job data can be read, the epoch is rendered and the element is still present.
        st.setTextContent(DateFormatter.formatDateAsRFC3339(getSubmissionTime()));
        trigger.appendChild(st);

        // 3. Fire Time info
        // 3.1 Previous fire time and next
        if (getPreviousFireTime() != null) {
            Element prev = doc.createElement("ef:previous-fire-time");
            prev.setTextContent(DateFormatter.formatDateAsRFC3339(getPreviousFireTime()));
            trigger.appendChild(prev);
        }
        if (getNextFireTime() != null) {
            Element next = doc.createElement("ef:next-fire-time");
            next.setTextContent(DateFormatter.formatDateAsRFC3339(getNextFireTime()));
            trigger.appendChild(next);
        }

        // 4. Type specific info
        if (getType() == Type.SIMPLE) {
            // 4.1 Repeat count and interval and times-fired
            Element count = doc.createElement("ef:repeat-count");
            // The count is rendered as total firings (see getRepeatCount), not the raw Quartz
            // repeat count.
            count.setTextContent(Integer.toString(getRepeatCount()));
            trigger.appendChild(count);

            Element interval = doc.createElement("ef:repeat-interval");
            interval.setTextContent(Integer.toString(getRepeatInterval()));
            trigger.appendChild(interval);

            Element times = doc.createElement("ef:times-triggered");
            times.setTextContent(Integer.toString(getTimesTriggered()));
            trigger.appendChild(times);
        }
        // 4.2 Cron trigger
        else {
            assert getType() == Type.CRON;
            Element exp = doc.createElement("ef:cron-expression");
            exp.setTextContent(getCronExpression());
            trigger.appendChild(exp);
        }

        return trigger;
    }

    /**
     * Retrieve the authenticated user from the current context (ContextUtils).
     * 
     * @return the current user
     */
    private User getCurrentUser() {
        return ContextUtils.getContext().getUser();
    }

    /**
     * Check if the currentUser is the one that has created this trigger, In
     * that case always returns, otherwise check also if it has the
     * manage-all-triggers authorization. If both do not hold throw an
     * UnauthorizedOperationException.
     * 
     * @param currentUser
     * @throws UnauthorizedOperationException
     */
    private void checkAuthorization(User currentUser)
            throws UnauthorizedOperationException {
        // A missing context user is refused outright rather than treated as anonymous.
        if (currentUser == null) {
            throw new UnauthorizedOperationException(
                    "Cannot check authorization to perform the requested operation " +
                    "since it is not possible to retrieve the current user");
        } else {
            User internalUser = getUser();
            // The creator passes without an ACL lookup, and the match is decided by User.equals.
            if (internalUser != null && internalUser.equals(currentUser)) {
                return;
            } else {
                // Any other user must satisfy the admin-only / manage-all-triggers ACL for the
                // execute action.
                ApplyACLInfo aclInfo = new ApplyACLInfo("admin-only,"
                        + " manage-all-triggers", "simple", "allow");
                AuthorizationManager authMgr = Utils
                        .locate(AuthorizationManager.class);
                if (!authMgr.check(aclInfo, currentUser.getUsername(),
                        "execute")) {
                    throw new UnauthorizedOperationException("User ("
                            + currentUser
                            + ") attempted to perform an unauthorized operation");
                }
            }
        }
    }

    /**
     * Delete associated job from Scheduler.
     * 
     * @return true if operation succeeded or the Trigger has already been
     *         deleted
     * @throws UnauthorizedOperationException
     *             See this.checkAuthorization method.
     */
    public boolean delete() throws UnauthorizedOperationException {
        // System triggers are refused before the authorization check, so no user can delete them
        // here. The method returns false rather than throwing.
        if (isSystemTrigger()) {
            getLog().error(
                    "Cannot delete the trigger (" + this
                            + ") since it is a system trigger");
            return false;
        }
        checkAuthorization(getCurrentUser());
        // Authorization failures propagate to the caller. Scheduler failures are logged and
        // reported as false.
        try {
            // Deleting the job also removes every trigger attached to it in Quartz, not only this
            // one.
            this.scheduler.deleteJob(getTrigger().getJobKey());
            return true;
        } catch (Exception e) {
            this.getLog().error(
                    "Cannot delete the trigger (" + this + ")", e);
        }
        return false;
    }

    /**
     * Pause associated job on Scheduler.
     * 
     * @return true if operation succeed.
     * @throws UnauthorizedOperationException
     *             See this.checkAuthorization method.
     */
    public boolean pause() throws UnauthorizedOperationException {
        checkAuthorization(getCurrentUser());
        try {
            // Pausing acts on the job, so every trigger of that job is paused.
            this.scheduler.pauseJob(getTrigger().getJobKey());
            return true;
        } catch (Exception e) {
            this.getLog().error(
                    "Cannot pause the trigger (" + this + ")", e);
        }
        return false;
    }

    /**
     * Resume a paused job.
     * 
     * @return true if operation succeed.
     * @throws UnauthorizedOperationException
     *             See this.checkAuthorization method.
     */
    public boolean resume() throws UnauthorizedOperationException {
        checkAuthorization(getCurrentUser());
        try {
            // Resumes every trigger of the job, mirroring pause().
            this.scheduler.resumeJob(getTrigger().getJobKey());
            return true;
        } catch (Exception e) {
            this.getLog().error(
                    "Cannot resume the trigger (" + this + ")", e);
        }
        return false;
    }
}

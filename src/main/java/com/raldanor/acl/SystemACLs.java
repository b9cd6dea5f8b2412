package com.raldanor.acl;

/**
 * List of system ACL used by the framework
 * <p/>
 */
public final class SystemACLs {
    /**
     * Only holds the names of the system ACLs. The private constructor, together with the final
     * class, keeps it from being instantiated or subclassed.
     */
    private SystemACLs() {
    }

    /**
     * This acl doesn't really exist and it consists with an empty acl. It is introduced to reuse the existing acl_real/acl check mechanism and shouldn't be
     * included in any acl or in any grant.
     */
    public final static String ADMIN_ONLY_ACL = "admin-only";

    /**
     * This acl allow the user to view all the triggers independently from the documentPath assigned to the triggers.
     */
    public final static String VIEW_ALL_TRIGGERS_ACL = "view-all-triggers";

    /**
     * This acl allow the user to add/remove/update/disable/enable all the triggers independently from the documentPath assigned to the triggers.
     */
    public final static String MANAGE_ALL_TRIGGERS_ACL = "manage-all-triggers";

    /**
     * This acl allow the user to show all the spoolers independently from the documentPath assigned to the spoolers.
     */
    public final static String VIEW_ALL_SPOOLERS_ACL = "view-all-spoolers";

    /**
     * This acl allow the user to manage all the spoolers independently from the documentPath assigned to the spoolers.
     */
    public final static String MANAGE_ALL_SPOOLERS_ACL = "manage-all-spoolers";

    /**
     * This acl allow the user to execute menu item actions, trigger actions or system actions via runAction.jsp page from the web, including getlog, getgraph and
     * jobcontrol.
     * <p/>
     * The action will be executed only if it belongs to a Service grant by the current user service authorization mode.
     * <p/>
     * Having this acl, the runAction.jsp page will call the ef command using setuid root and passing target-efuser parameter.
     */
    public final static String RUN_OS_ACTION_AS_USER_ACL = "run-os-action-as-user";

    /**
     * This acl allow the user to execute menu item actions, trigger actions or system actions as another user. This execution can be done directly via runAction.jsp
     * using setuid root through the ef command or via REST API calling the efpsdaemon or executing via efpadmin.
     */
    public final static String RUN_AS_USER_ACL = "run-as-user";
    
    /**
     * This acl allow browsing privileged XML documents through the browsing 
     * admin API.
     */
    public final static String READ_PRIVILEGED_CONFIGURATION_ACL = "read-privileged-configuration";
}

/*
 * Removes a spooler's working directory by running a shell script as an OS action. The constructor
 * sets up everything: it stores the target spooler, sets the fixed URI and the action, turns off
 * chmod and ownership changes, and exports the spooler's name, owner and readable metadata as
 * environment entries. The first getSpooler call made locally or on the agent side adds
 * environment entries that describe the spooler. The action then builds its command line from the
 * spooler's working directory. After the process runs, update records whether the exit code was
 * zero, and spoolerDeleted reports that result.
 */
package com.raldanor.common.service;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.timing.Traced;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class RemoveSpoolerService extends BaseService {

    private static final String _AGENTID = "com.raldanor.system";
    private static final String _ID = "ef.remove.spooler";
    /**
     * The URI joins the two constants as "//com.raldanor.system/ef.remove.spooler", and the
     * ServiceInfo below reports the same value.
     */
    private static final String _URI = "//" + _AGENTID + "/" + _ID;

    /**
     * The path is relative to the EF root and uses the platform separator, so on Unix it reads
     * plugins/ef/bin/ef.remove.spooler; getRemoveSpoolerBin puts Utils.getEfRoot() in front of it.
     */
    public static final String DEFAULT_PLUGIN_PATH = "plugins" + File.separator + "ef" + File.separator + "bin"
            + File.separator + _ID;

    /**
     * These environment keys are filled by setEnvironment and describe the spooler that the script
     * removes.
     */
    public static final String EF_RM_SPOOLER = "EF_RM_SPOOLER";
    public static final String EF_RM_SPOOLER_URI = "EF_RM_SPOOLER_URI";
    public static final String EF_RM_SPOOLER_TYPE = "EF_RM_SPOOLER_TYPE";
    public static final String EF_RM_SPOOLER_TTL = "EF_RM_SPOOLER_TTL";
    public static final String EF_RM_SPOOLER_IS_REAPER = "EF_RM_SPOOLER_IS_REAPER";

    /**
     * The action's output type is XML. It is a non-static inner class, so it reads the enclosing
     * service's spooler, attributes and log.
     */
    private class RemoveSpoolerAction extends BaseActionInfo {

        private String cmd = null;

        RemoveSpoolerAction() {
            super("submit", "os", null, "sh", null);
            setOutputType(TEXT_XML_OUTPUT_TYPE);
        }

        @Override
        public String command() {
            // the command is built lazily, only on the agent side
            if (RemoveSpoolerService.this.getAttribute(ON_AGENT_SIDE) != null && Utils.isVoid(cmd)) {
                cmd = createCommand();
            }

            // When the ON_AGENT_SIDE attribute is absent and no command has been built yet, this
            // returns null. Once built, the same string is returned on every later call.
            return cmd;
        }

        private String createCommand() {
            final File spoolerDir = RemoveSpoolerService.this.spooler.getWorkingDirectory();
            String arg1 = spoolerDir.getAbsolutePath();
            // Backslashes become forward slashes, so a Windows path such as C:\data\spool\x turns
            // into C:/data/spool/x before it goes into the shell command.
            arg1 = arg1.replace('\\', '/');

            if (RemoveSpoolerService.this.getLog().isDebugEnabled()) {
                RemoveSpoolerService.this.getLog().debug("Remove spooler dir (" + arg1 + ")");
            }

            // This yields the script path, a space, then the directory in double quotes, for
            // example <root>/plugins/ef/bin/ef.remove.spooler "/data/spool/abc"; the quotes keep a
            // path with spaces as a single argument.
            return getRemoveSpoolerBin() + " \"" + arg1 + "\"";
        }

        private String getRemoveSpoolerBin() {
            return Utils.getEfRoot() + File.separator + DEFAULT_PLUGIN_PATH;
        }

    };

    /**
     * This is the spooler whose directory is removed. It is kept apart from the base-class
     * spooler, which the constructor sets to null.
     */
    private final Spooler spooler;
    private boolean deleted;
    /**
     * This flag makes sure the environment from setupOnAgent is set at most once per instance.
     */
    private boolean setupOnAgent;
    private final boolean isReaper;

    public RemoveSpoolerService(Spooler spooler, boolean isReaper, User user) {
        // A null spooler is rejected first, because the lines below dereference it for its agent
        // and metadata.
        if (spooler == null) {
            throw new IllegalArgumentException("Invalid null spooler of user (" + user + ")");
        }

        this.spooler = spooler;
        this.isReaper = isReaper;

        setWantsEndDelimiter(false);

        setUser(user);
        setSpooler(null);
        setURI(_URI);
        setAction(action());

        setAttribute(Service.AVOID_CHMOD, Boolean.TRUE);
        setAttribute(Service.AVOID_CHANGE_OWNERSHIP, Boolean.TRUE);

        // The spooler's agent is stored under the "agent.info.key" attribute.
        setAttribute("agent.info.key", spooler.getAgent());

        // This must run after setUser, because metadata is filtered by what getUser() is allowed
        // to read.
        exportSpoolerMetadata(spooler);
    }

    @Override
    public Spooler getSpooler() {
        // Setup runs only when the spooler has no agent, when its agent is local, or when this
        // process is on the agent side. A remote agent seen from the server side gets none of
        // these entries here.
        if (((spooler.getAgent() == null) || spooler.getAgent().isLocal()) || Utils.makeUtils().onAgentSide()) {
            if (!setupOnAgent) {
                setupOnAgent();
                setupOnAgent = true;
            }
        }

        return super.getSpooler();
    }

    private void setupOnAgent() {
        setEnvironment(spooler);
    }

    protected void setEnvironment(Spooler spooler) {
        setEnv("EF_ROOT", Utils.getEfRoot());
        setEnv("EF_CONF_ROOT", Utils.getEfConfRoot());
        setEnv("EF_DATA_ROOT", Utils.getEfDataRoot());

        // Values are exported as strings: the absolute working directory, the TTL as a decimal
        // number, and isReaper as "true" or "false".
        setEnv(EF_RM_SPOOLER, spooler.getWorkingDirectory().getAbsolutePath());
        setEnv(EF_RM_SPOOLER_URI, spooler.getURI());
        setEnv(EF_RM_SPOOLER_TYPE, spooler.getType());
        setEnv(EF_RM_SPOOLER_TTL, Long.toString(spooler.ttl()));
        setEnv(EF_RM_SPOOLER_IS_REAPER, Boolean.toString(isReaper));
    }

    private void exportSpoolerMetadata(Spooler targetSpooler) {
        // A null spooler exports nothing and logs nothing.
        if (targetSpooler != null) {
            getLog().debug("exporting metadata using spooler: " + targetSpooler.getURI());
            setEnv(EF_SPOOLER_NAME, targetSpooler.getName());
            setEnv(EF_SPOOLER_OWNER, targetSpooler.getOwnerName());
            // Only metadata that AuthorizationChecks lets this user read is exported.
            for (final Spooler.Metadata metadata : AuthorizationChecks.filterReadableSpoolerMetadata(getUser(),
                    targetSpooler, getLog())) {
                final String key = metadata.getKey();
                if (Utils.isValidPropertyName(key)) {
                    final String value = metadata.getValue();
                    setEnv(key, value);

                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Export metadata key (" + key + "), value (" + value + ")");
                    }
                } else if (getLog().isInfoEnabled()) {
                    getLog().info("Metadata key (" + key + ") not exported because it has an invalid name");
                }
            }
        }
    }

    @Override
    protected ActionInfo createAction() {
        return new RemoveSpoolerAction();
    }

    @Override
    @Traced(tag = "{$name}.update")
    public void update(Process process) {
        super.update(process);
        // Each update call overwrites the flag, which is true only for exit code 0.
        deleted = exitCode() == 0;

        if (!deleted && getLog().isDebugEnabled()) {
            getLog().debug("Spooler (" + spooler + ") was not deleted. Process exit code (" + exitCode() + ")");
        }
    }

    public boolean spoolerDeleted() {
        return deleted;
    }

    public ServiceInfo getServiceInfo() {
        // The descriptor has fixed ids and no options, metadata or ACL entries, with canLive false
        // and TTL 0. getAction returns a new action for any name, while actions() returns null and
        // getActionsSize returns 0.
        return new ServiceInfo() {

            @Override
            public String getURI() {
                return _URI;
            }

            @Override
            public String getServiceId() {
                return _ID;
            }

            @Override
            public String getName() {
                return "Remove Spooler Service";
            }

            @Override
            public String getAgentId() {
                return _AGENTID;
            }

            @Override
            public String getAuthority() {
                return null;
            }

            @Override
            public String getFile() {
                return com.raldanor.server.authorization.CentralAuthority.SYSTEM_SDF;
            }

            @Override
            public ApplyACLInfo[] applyACLInfo() {
                return new ApplyACLInfo[0];
            }

            @Override
            public void setSpooler(SpoolerInfo spooler) {
                // nop
            }

            @Override
            public Iterator<OptionInfo> options() {
                return new ArrayList<OptionInfo>().iterator();
            }

            @Override
            public OptionInfo getOption(String name) {
                return null;
            }

            @Override
            public Iterator<MetadataInfo> metadata() {
                return new ArrayList<MetadataInfo>().iterator();
            }

            @Override
            public MetadataInfo getMetadata(String name) {
                return null;
            }

            @Override
            public ActionInfo getAction(String name) {
                return new RemoveSpoolerAction();
            }

            @Override
            public Iterator<ActionInfo> actions() {
                return null;
            }

            @Override
            public int getActionsSize() {
                return 0;
            }

            @Override
            public SpoolerInfo getSpooler() {
                return null;
            }

            @Override
            public void add(ActionInfo a) {
                // nop
            }

            @Override
            public void add(OptionInfo o) {
                // nop
            }

            @Override
            public void add(MetadataInfo o) {
                // nop
            }

            @Override
            public boolean canLive() {
                return false;
            }

            @Override
            public long TTL() {
                return 0L;
            }
        };
    }
}

/*
 * A named group of ACL members whose membership ACL rules can test. An "efgroup" actor holds only
 * the members given to add(). An "osgroup" actor fills itself by running its plugin's
 * ef.load.users script and parsing the script's standard output with a Digester, whose rules find
 * the ACLDocument and this actor on the stack. The script is registered as a Source, and each
 * members() call reloads the group when that source reports a modification. appendXmlTo writes the
 * actor and its members back as XML.
 */
package com.raldanor.acl;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.ExtendedBaseRules;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ACLActor extends AbstractActor {

    static final String ACTOR_TYPE_EFGROUP = "efgroup";
    static final String ACTOR_TYPE_OSGROUP = "osgroup";
    
    final static String DEFAULT_TYPE = ACTOR_TYPE_EFGROUP;

    /**
     * Members keyed by id; a member added with an id already present replaces the old entry.
     */
    private final Map<String, ACLMember> members;
    private final String type;
    private String desc;
    private final String plugin;
    private final ACLDocument aclDocument;
    /**
     * Replaced by getScript on each load and read by checkModification to decide on a reload.
     */
    private Source source;

    ACLActor(
            String id,
            String type,
            String plugin,
            ACLDocument aclDocument
    ) {
        super(id);
        // type
        if (type == null || type.length() == 0) {
            // A null or empty type falls back to "efgroup"; otherwise only "efgroup" and "osgroup"
            // are accepted.
            this.type = DEFAULT_TYPE;
        } else if (type.equals(ACTOR_TYPE_EFGROUP) ||
                   type.equals(ACTOR_TYPE_OSGROUP)) {
            this.type = type;
        } else {
            throw new IllegalArgumentException("The type ("
                                               + type
                                               + ") attribute is not valid");
        }
        // plugin
        if (plugin != null && plugin.length() != 0 ||
            !isOsGroup()) {
            // By operator precedence the test is (non-empty plugin) or (not osgroup), so only an
            // osgroup without a plugin is rejected, and an efgroup may keep a null plugin.
            this.plugin = plugin;
        } else {
            throw new IllegalArgumentException("The 'plugin' attribute can not be null "
                                               + "when type is 'osgroup'");
        }
        this.aclDocument = aclDocument;
        getLog().debug("id ("
                       + id
                       + "), type ("
                       + type
                       + "), plugin ("
                       + plugin
                       + ")");
        // The map must exist before loadUsers, because the Digester rules add to this actor while
        // parsing.
        members = new HashMap<>();
        if (isOsGroup()) {
            loadUsers(this.aclDocument);
        }
    }

    private boolean isOsGroup() {
        return type.equals(ACTOR_TYPE_OSGROUP);
    }

    private void loadUsers(ACLDocument aclDocument) {

        Digester digester = createDigester(aclDocument);

        Process process = null;
        // Failures in the load, such as a missing script source, a parse error or an interrupted
        // wait, are logged and not rethrown, so the actor is still created.
        try {
            process = createProcess();
            closeSTDIN(process);
            // Standard error is read meanwhile, so a script that fills that pipe does not block.
            final Process started = process;
            final CompletableFuture<StringBuffer> stderr = CompletableFuture.supplyAsync(
                    () -> readStream(started.getErrorStream()));
            InputStream inputStream = process.getInputStream();
            // The parse reads standard output up to its end before waitFor is called.
            digester.parse(inputStream);
            inputStream.close();
            int code = process.waitFor();
            if (code != 0) {
                // stderr.get() waits for the background reader, which ends once the error stream
                // reaches its end.
                dumpErrorStatus(process, code, stderr.get());
            }
        } catch (Exception ex) {
            getLog().error("Couldn't load group ("
                    + id()
                    + ")", ex);
        } finally {
            if (process != null) {
                // The process is destroyed on every path, a normal exit included.
                process.destroy();
            }
        }
    }

    private void closeSTDIN(Process process) {
        // Closing standard input lets a script that reads it see end of input instead of waiting.
        if (process.getOutputStream() != null) {
            try {
                process.getOutputStream().close();
            } catch (IOException e) {
            }
            if (getLog().isDebugEnabled()) {
                getLog().debug("closed ef.load.users process stdin");
            }
        }
    }

    /**
     * Logs the exit code, then any remaining standard output and the captured standard error, each
     * only when non-empty.
     */
    private void dumpErrorStatus(Process process, int code, StringBuffer stderr)
            throws
            IOException {
        getLog().error("exit code ("
                + code
                + ")");
        InputStream inputStream = process.getInputStream();
        StringBuffer sb = readStream(inputStream);
        inputStream.close();
        if (sb.length() > 0) {
            getLog().error("stdout during group load:\n"
                    + sb);
        }
        sb = stderr;
        if (sb.length() > 0) {
            getLog().error("stderr during group load:\n"
                    + sb);
        }
    }

    private Digester createDigester(ACLDocument aclDocument) {
        Digester digester = new Digester();
        digester.setRules(new ExtendedBaseRules());
        digester.setNamespaceAware(true);
        // Rules match only elements in this namespace, the same one that appendXmlTo writes.
        digester.setRuleNamespaceURI("http://www.raldanor.com/2000/RaldaNor");
        digester.setClassLoader(this.getClass().getClassLoader());
        // The document goes in first and this actor last, so the ActorRuleSet rules find this
        // actor on top of the stack.
        digester.push(aclDocument);
        digester.push(this);
        digester.addRuleSet(new ActorRuleSet(digester.getRuleNamespaceURI()));
        return digester;
    }

    /**
     * Returns each line followed by a newline; a read error stops the reading and returns what was
     * collected so far.
     */
    private StringBuffer readStream(InputStream inputStream) {
        BufferedReader br
                = new BufferedReader(new InputStreamReader(inputStream));
        String line = null;

        StringBuffer sb = new StringBuffer();
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            br.close();
        } catch (IOException e) {
        }
        return sb;
    }

    private Process createProcess() throws IOException {
        String[] exec = {};
        try {
            exec = getExecutable();
        } catch (SourceCreateException sce) {
            // Rewrapping as IOException lets loadUsers handle it together with its other failures.
            throw new IOException("Trouble loading script: " + sce.getMessage());
        }
        File tmpDir = Utils.getTempDir();
        if (getLog().isDebugEnabled()) {
            getLog().debug("using load script (" + String.join(" ", exec) + ")");
            getLog().debug("executing in tmp dir ("
                    + tmpDir.getAbsolutePath()
                    + ")");
        }
        // The script path and the actor id are two arguments, whatever spaces they hold. The given
        // environment replaces the inherited one, so the script sees only EF_ROOT, EF_USER and
        // EF_ACTOR_ID.
        return Runtime.getRuntime().exec(exec, createEnv(), tmpDir);
    }

    private String[] createEnv() {
        final String[] env = {
            "EF_ROOT=" + Utils.getEfRoot(),
            "EF_USER=" + findUser(),
            "EF_ACTOR_ID=" + id()
        };
        return env;
    }

    /**
     * This is generally a direct representation of the user.name
     * property. Currently an exception is made for the super-user;
     * we don't generally want to load in super-user information
     * so the super-user name is overwritten to be the first entry
     * in the EF_ADMIN list.
     */
    private String findUser() {
        // Example: run as "root" on a non-Windows host with EF_ADMIN set to "ops admin2", the
        // script gets EF_USER=ops; a void EF_ADMIN, or one with no tokens, throws
        // IllegalStateException, which loadUsers logs.
        String user = System.getProperty("user.name");
        if (isSuperUser(user)) {
            final String efadmin = Utils.getProperty("EF_ADMIN");

            if (Utils.isVoid(efadmin)) {
                throw new IllegalStateException("The EF_ADMIN property does not exist");
            }

            StringTokenizer st = new StringTokenizer(efadmin);

            if (!st.hasMoreTokens()) {
                throw new IllegalStateException("The EF_ADMIN property ("
                        + efadmin
                        + ") is void");
            }
            user = st.nextToken();
        }
        return user;
    }

    private boolean isSuperUser(final String user) {
        boolean isSuperUser = false;
        if (Utils.isWindows()) {
            isSuperUser = user.equals("Administrator");
        } else {
            isSuperUser = user.equals("root");
        }
        return isSuperUser;
    }

    private String[] getExecutable() throws SourceCreateException {
        // Example: with plugin "p1" and id "staff", the arguments are the absolute path of
        // plugins/p1/bin/ef.load.users under the EF root and "staff".
        return new String[] { getScript().getAbsolutePath(), id() };
    }

    private File getScript() throws SourceCreateException {
        String script = "plugins" + File.separator
                + plugin + File.separator
                + "bin" + File.separator
                + "ef.load.users";
        File scriptFile = new File(Utils.getEfRoot(), script);
        // Replaces the source that checkModification later asks about modification.
        source = Utils.locate(SourceFactory.class).create(scriptFile.getAbsolutePath());
        return scriptFile;
    }

    public void setDescription(String desc) {
        this.desc = desc;
    }

    String getDescription() {
        return desc;
    }

    public boolean add(final ACLMember member) {
        boolean addMember = false;
        if (member != null) {
            getLog().debug(this + " add member (" + member + ")");
            // Returns true only when no member with that id was held; a duplicate id replaces the
            // old member and returns false, and null is ignored.
            addMember = (members.put(member.id(), member) == null);
        }
        return addMember;
    }

    private void checkModification() {
        // The map is not cleared before reloading, so a reload replaces members by id and keeps
        // the others.
        if (isOsGroup() && source != null && source.wasModified()) {
            loadUsers(this.aclDocument);
        }
    }

    @Override
    protected Collection<ACLMember> members() {
        // Every read of the members can start a reload, and so a new run of the script, for an
        // osgroup whose script source was modified.
        checkModification();
        return members.values();
    }

    @Override
    public String toString() {
        return "ACLActor["
                + id()
                + "]";
    }

    void appendXmlTo(final Element aclActorList) {
        // A null parent is ignored; new elements are created in the parent's owner document.
        if (aclActorList != null) {
            final Document document = aclActorList.getOwnerDocument();
            final Element aclActor = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:acl-actor");
            aclActor.setAttribute("id", id());
            aclActor.setAttribute("type", type);
            aclActorList.appendChild(aclActor);

            if (!Utils.isVoid(desc)) {
                final Element info = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:info");
                info.appendChild(document.createTextNode(desc));
                aclActor.appendChild(info);
            }

            // Goes through members(), so an osgroup may reload before its members are written.
            for (final ACLMember m : members()) {
                m.appendXmlTo(aclActor);
            }
        }
    }
}

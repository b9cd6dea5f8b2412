/*
 * Runs the external Digester class in a separate JVM to add a user and password to an existing
 * file, after checking that the file and both credentials are usable. The base class calls
 * validateAttributes before runExecute, so runExecute can rely on all three fields being set.
 */
package com.raldanor.ant;

import com.raldanor.install.utils.InstallUtils;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * A task that invokes {@code com.raldanor.digest.Digester}.
 */
public class AddTomcatUsers extends RaldaNorExecuteTask {
    
    /**
     * Must name an existing, writable regular file; each failed check below throws with its own
     * translated message.
     */
    private File src;
    private String username;
    private String password;
    
    public void setSrc(final File src) {
        this.src = src;
    }
    
    public void setUsername(final String username) {
        this.username = username;
    }
    
    public void setPassword(final String password) {
        this.password = password;
    }
    
    /** {@inheritDoc} */
    @Override
    protected void runExecute() throws BuildException {
        log(translate("add.users.info.log"), Project.MSG_INFO);
        // Arguments are "-f <absolute path> -a <username> <password>"; the password is the last
        // argument and has no flag.
        runExternalProcess(
                "com.raldanor.digest.Digester",
                "-f", src.getAbsolutePath(),
                "-a", username,
                password);
    }
    
    /** {@inheritDoc} */
    @Override
    protected void validateAttributes() throws BuildException {
        if (src == null) {
            throw new BuildException(translate("add.users.null.file"));
        }
        if (!src.exists()) {
            throw new BuildException(translate("add.users.file.doesnt.exist", src.getAbsolutePath()));
        }
        if (!src.isFile()) {
            throw new BuildException(translate("add.users.file.isnt.file", src.getAbsolutePath()));
        }
        if (!src.canWrite()) {
            throw new BuildException(translate("add.users.file.cant.write", src.getAbsolutePath()));
        }
        // isVoid rejects whatever the shared helper treats as null or empty.
        if (InstallUtils.isVoid(username)) {
            throw new BuildException(translate("add.users.null.username"));
        }
        if (InstallUtils.isVoid(password)) {
            throw new BuildException(translate("add.users.null.password"));
        }
    }
    
}

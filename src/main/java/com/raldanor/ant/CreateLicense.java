package com.raldanor.ant;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * A task that creates a license file from a template file.
 */
public class CreateLicense extends RaldaNorExecuteTask {
    
    private File privateKey;
    private File license;
    private File template;
    
    /**
     * Sets the private key file.
     * @param privateKey the private key file
     */
    public void setPrivatekey(final File privateKey) {
        this.privateKey = privateKey;
    }
    
    /**
     * Sets the resulting license file.
     * @param license the license file
     */
    public void setLicense(final File license) {
        this.license = license;
    }
    /**
     * Sets the template file.
     * @param template the template file
     */
    public void setTemplate(final File template) {
        this.template = template;
    }
    
    /** {@inheritDoc} */
    @Override
    protected void validateAttributes() throws BuildException {
        // Key and template must be existing readable regular files. Both are checked before the
        // output path.
        check(privateKey, "private key");
        check(template,   "template file");
        // The license file may not exist yet, but it cannot be a directory and its parent
        // directory must be writable.
        if (license == null) {
            throw new BuildException(translate("license.no.path"));
        } else if (license.isDirectory()) {
            throw new BuildException(translate("license.path.is.directory", license.getAbsolutePath()));
        } else if (!license.getParentFile().canWrite()) {
            throw new BuildException(translate("license.parent.dir.not.writable", license.getParentFile().getAbsolutePath()));
        }
    }
    
    /**
     * Checks that the specified file is non <code>null</code>, exists and it is a readable file.
     * @param file the file
     * @param what a descriptor of the file to use in the error message
     */
    private void check(final File file, final String what) {
        if (file == null) {
            throw new BuildException(translate("license.null.file", what));
        }
        // Each of the three conditions fails with the same message, naming the file by the given
        // descriptor.
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            throw new BuildException(translate("license.invalid.path", what, file.getAbsolutePath()));
        }
    }
    
    /** {@inheritDoc} */
    @Override
    protected void runExecute() throws BuildException {
        log(translate("license.info.log"), Project.MSG_INFO);
        // Options reach LicenseMaker as -p key, -f output license and -t template, all as absolute
        // paths.
        runExternalProcess(
                "com.raldanor.licensemaker.LicenseMaker",
                "-p", privateKey.getAbsolutePath(),
                "-f", license.getAbsolutePath(),
                "-t", template.getAbsolutePath());
    }
    
}

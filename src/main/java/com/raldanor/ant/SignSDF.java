package com.raldanor.ant;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.types.CommandlineJava;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;

/**
 * Signs SDF files by running com.raldanor.licensemaker.SDFSigner once per file with the given
 * private key.
 */
public class SignSDF extends RaldaNorTask
{
    private CommandlineJava commandline;

    private boolean failOnError;
    private boolean useSameFile;
    private String component;
    private String vendor;

    private File output;
    private File privateKey;

    private File sdf;
    private List<FileSet> fileSets;

    private Path classpath;

    /**
     * Default constructor.
     */
    public SignSDF()
    {
        commandline = new CommandlineJava();
        fileSets = new ArrayList<FileSet>();
    }

    /**
     * Controls whether we stop if a sdf file is missing or SDFSigner fails. By default, it's false;
     * 
     * @param doFail
     *            <code>true</code> if we have to propagate errors
     */
    public void setFailonerror(final boolean doFail)
    {
        failOnError = doFail;
    }

    /**
     * Flag to use same SDF file for signing.
     * 
     * @param usesame
     *            if we have to re-use the same file
     */
    public void setUsesame(final boolean usesame)
    {
        this.useSameFile = usesame;
    }

    /**
     * @param component
     *            the component to set
     */
    public void setComponent(final String component)
    {
        this.component = component;
    }

    /**
     * @param vendor
     *            the vendor to set
     */
    public void setVendor(final String vendor)
    {
        this.vendor = vendor;
    }

    /**
     * File to store signed SDF.
     * 
     * @param output
     *            Output file
     */
    public void setOutput(final File output)
    {
        this.output = output;
    }

    /**
     * Private key file to use for signing.
     * 
     * @param privatekey
     *            Private key file
     */
    public void setPrivatekey(final File privatekey)
    {
        this.privateKey = privatekey;
    }

    /**
     * Single SDF file to sign.
     * 
     * @param sdf
     *            SDF file to sign
     */
    public void setSdf(final File sdf)
    {
        this.sdf = sdf;
    }

    /**
     * Loads sets of SDF to sign.
     * 
     * @param set
     *            the file set to add
     */
    public void addFileset(final FileSet set)
    {
        fileSets.add(set);
    }

    /**
     * Nested element to pass classpath to use when running SDFSigner.
     * 
     * @return Nested path element
     */
    public Path createClasspath()
    {
        if (classpath == null)
            classpath = new Path(getProject());
        return classpath.createPath();
    }

    protected void validateAttributes() throws BuildException
    {
        // Private key verification
        if (privateKey == null)
        {
            throw new BuildException(translate("sign.null.key"));
        }
        else if (!privateKey.exists() || !privateKey.isFile() || !privateKey.canRead())
        {
            throw new BuildException(translate("sign.invalid.key.path", privateKey.getAbsolutePath()));
        }
        // SDF verifications
        if (sdf == null && fileSets.isEmpty())
        {
            throw new BuildException(translate("sign.no.files.to.sign"));
        }
        if (sdf != null)
        {
            if (!sdf.exists() || !sdf.isFile() || !sdf.canRead())
            {
                throw new BuildException(translate("sign.invalid.sdf.path", sdf.getAbsolutePath()));
            }
        }
        if (!fileSets.isEmpty())
        {
            // Only a lone fileset is scanned here. One that matches no files fails the build
            // whatever failonerror says.
            if (fileSets.size() == 1)
            {
                FileSet fileSet = fileSets.get(0);
                DirectoryScanner scanner = fileSet.getDirectoryScanner(getProject());
                String[] srcFiles = scanner.getIncludedFiles();
                if (srcFiles.length == 0)
                    throw new BuildException(translate("sign.no.sources"));
                else if (srcFiles.length == 1)
                {
                    // Fill 'sdf' in case of one file of fileset
                    if (sdf != null)
                        throw new BuildException(translate("sign.too.many.files"));
                    // A lone fileset matching exactly one file is turned into sdf. Because of
                    // this, combining it with an explicit sdf is rejected.
                    sdf = new File(scanner.getBasedir(), srcFiles[0]);
                    // Removed once converted. Note that validateAttributes changes task state, so
                    // a second execute on the same instance sees the converted sdf.
                    fileSets.remove(0);
                }
            }
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.tools.ant.Task#execute()
     */
    @Override
    public void execute() throws BuildException
    {
        validateAttributes();
        // Log
        log("Signing with SignSDF", Project.MSG_INFO);
        // Set class to execute
        commandline.setClassname("com.raldanor.licensemaker.SDFSigner");
        // Arguments
        for (File file : getFilesToSign())
        {
            log(translate("sign.info.log", file), Project.MSG_INFO);
            doExecute(prepare(file));
        }
    }

    /**
     * Executes the command.
     * 
     * @param commandline
     *            Command line in String array form
     */
    private void doExecute(final String[] commandline)
    {
        Execute execute = createExecute(commandline);
        try
        {
            int exitValue = execute.execute();
            if (Execute.isFailure(exitValue))
            {
                if (failOnError)
                    throw new BuildException("SDFSigner exited with code " + exitValue, getLocation());
                log("SDFSigner exited with code " + exitValue, Project.MSG_WARN);
            }
        }
        catch (IOException ioe)
        {
            throw new BuildException(translate("sign.io.error", ioe.getMessage()), getLocation());
        }
    }

    /**
     * Creates a new Execute object.
     * 
     * @return the new Execute object
     */
    private Execute createExecute(final String[] commandline)
    {
        Execute execute = new Execute();
        execute.setAntRun(getProject());
        execute.setCommandline(commandline);
        return execute;
    }

    /**
     * Prepares the argument array to be passed to Java Runtime so that we can process the specified SDF file.
     * 
     * @return the argument array to process the specified SDF file
     */
    private String[] prepare(final File file)
    {
        // The same CommandlineJava is reused for every file. Clearing the arguments keeps earlier
        // files' arguments from piling up.
        commandline.clearJavaArgs();

        commandline.createArgument().setValue("-p");
        commandline.createArgument().setValue(privateKey.getAbsolutePath());
        commandline.createArgument().setValue("-s");
        commandline.createArgument().setValue(file.getAbsolutePath());

        if (component != null)
        {
            commandline.createArgument().setValue("-c");
            commandline.createArgument().setValue(component);
        }
        if (vendor != null)
        {
            commandline.createArgument().setValue("-v");
            commandline.createArgument().setValue(vendor);
        }

        // usesame takes precedence over output and signs the file in place. With neither set, no
        // -o argument is passed.
        if (useSameFile)
        {
            commandline.createArgument().setValue("-o");
            commandline.createArgument().setValue(file.getAbsolutePath());
        }
        else if (output != null)
        {
            commandline.createArgument().setValue("-o");
            commandline.createArgument().setValue(output.getAbsolutePath());
        }

        if (classpath != null)
        {
            commandline.createClasspath(getProject()).add(classpath);
        }
        return commandline.getCommandline();
    }

    /**
     * Gets the list of all files to sign.
     * 
     * @return list of all files to sign
     */
    private List<File> getFilesToSign()
    {
        List<File> list = new ArrayList<File>();

        // Whenever sdf is set, every fileset is ignored.
        if (sdf != null)
        {
            list.add(sdf);
        }
        else
        {
            for (FileSet fileSet : fileSets)
            {
                try
                {
                    DirectoryScanner scanner = fileSet.getDirectoryScanner(getProject());
                    for (String src : scanner.getIncludedFiles())
                    {
                        // Resolved against the fileset's base dir, giving absolute paths for the
                        // signer.
                        list.add(new File(fileSet.getDir(getProject()), src));
                    }
                }
                catch (BuildException be)
                {
                    // Only errors whose message ends in " not found." are downgraded to a warning,
                    // and only when failonerror is false. All other errors propagate.
                    if (!failOnError && be.getMessage().endsWith(" not found."))
                        log(translate("sign.warning.log", be.getMessage()));
                    else
                        throw be;
                }
            }
        }
        return list;
    }

}

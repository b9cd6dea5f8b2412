/*
 * Runs the Jacksum checksum tool in-process in one of two modes: it verifies the checksums listed
 * in fileList, or it writes checksums of the files under signDir into output with the chosen
 * algorithm. validateAttributes checks the verify input or fills in defaults for signing.
 * runExecute then configures a library Jacksum from these fields, executes it and logs the elapsed
 * time. Nested dirset elements only feed the exclusion list: directories each dirset's scanner
 * excludes are left out of the checksum.
 */
package com.raldanor.ant;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import jonelo.sugar.util.ExitException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.DirSet;

public class Jacksum extends RaldaNorExecuteTask
{
    private File output;
    private File signDir;

    private boolean doAppend;
    private boolean isVerifying;

    private File fileList;

    /**
     * Used only when not verifying.
     */
    private String algorithm = "md5";

    /**
     * Created lazily by addDirset, so it stays null when no dirset is nested;
     * getExcludedDirectories handles that case.
     */
    private Set<DirSet> dirSets;

    /**
     * Sets the output.
     * 
     * @param output
     *            the output to set
     */
    public void setOutput(final File output)
    {
        this.output = output;
    }

    /**
     * Sets the signDir.
     * 
     * @param dir
     *            the signDir to set
     */
    public void setSignDir(final File dir)
    {
        this.signDir = dir;
    }

    /**
     * @param append
     *            the append to set
     */
    public void setAppend(final boolean append)
    {
        this.doAppend = append;
    }

    /**
     * @param verify
     *            the verify to set
     */
    public void setVerify(final boolean verify)
    {
        this.isVerifying = verify;
    }

    /**
     * @param checksumFile
     *            the checksumFile to set
     */
    public void setFileList(final File checksumFile)
    {
        this.fileList = checksumFile;
    }

    /**
     * @param algorithm
     *            the algorithm to set
     */
    public void setAlgorithm(final String algorithm)
    {
        this.algorithm = algorithm;
    }

    /**
     * add the directories
     * 
     * @param dirset
     *            the directory set to add
     */
    public void addDirset(final DirSet dirset)
    {
        if (dirSets == null)
            dirSets = new HashSet<DirSet>();

        dirSets.add(dirset);
    }

    @Override
    protected void runExecute() throws BuildException
    {
        long time = System.currentTimeMillis();
        log(translate("jacksum.info.log"), Project.MSG_INFO);
        try
        {
            // Fully qualified because this class has the same simple name as the library class.
            jonelo.jacksum.cli.Jacksum jacksum = new jonelo.jacksum.cli.Jacksum();
            if (isVerifying)
            {
                // Verify mode sets only the check file, so algorithm, output, signDir and the
                // dirsets are not used.
                jacksum.setCheckFile(fileList);
            }
            else
            {
                jacksum.setAlgorithm(algorithm);
                jacksum.setUsePath(true);
                jacksum.setPrintMetainfo(true);
                jacksum.setOnlyFiles(true);
                jacksum.setExcludeDirectories(getExcludedDirectories());
                jacksum.setOutputFile(output);
                jacksum.setDirectory(signDir);
                jacksum.setAppendOutput(doAppend);
            }
            jacksum.execute();
        }
        catch (ExitException ee)
        {
            ee.printStackTrace(System.err);
            System.err.println("Exit code: " + ee.getExitCode());
            // An ExitException with code 0 is printed to stderr but does not fail the build. Any
            // other code is logged and rethrown as a BuildException.
            if (ee.getExitCode() != 0)
            {
                log("Error during checksum", ee, Project.MSG_ERR);
                throw new BuildException("Error during checksum", ee);
            }
        }
        finally
        {
            // Runs on success and on failure, so the elapsed time is logged either way.
            logTimeSpent("runExecute", time);
        }
    }

    /**
     * Get the list of the directories to be excluded in the checksum
     * 
     * @return an array of excluded directories
     */
    private File[] getExcludedDirectories()
    {
        long time = System.currentTimeMillis();
        Set<File> directories = new HashSet<File>();

        if (dirSets != null)
            for (DirSet dirSet : dirSets)
            {
                DirectoryScanner scanner = dirSet.getDirectoryScanner(this.getProject());
                // Excluded names are relative to the dirset's base directory: base /work and
                // excluded "tmp" give /work/tmp. The HashSet drops duplicates across dirsets, so
                // the array order is undefined.
                for (String src : scanner.getExcludedDirectories())
                    directories.add(new File(dirSet.getDir(getProject()), src));
            }

        try
        {
            return directories.toArray(new File[0]);
        }
        finally
        {
            logTimeSpent("getExcludedDirectories", time);
        }
    }

    private void logTimeSpent(final String action, final long time)
    {
        log(String.format("time to %s was %d ms", action, System.currentTimeMillis() - time), Project.MSG_INFO);
    }

    @Override
    protected void validateAttributes() throws BuildException
    {
        // Verify mode needs fileList to be an existing regular file, and each failure has its own
        // message key.
        if (isVerifying)
        {
            if (fileList == null)
            {
                throw new BuildException(translate("jacksum.null.file"));
            }
            else if (!fileList.exists())
            {
                throw new BuildException(translate("jacksum.file.doesnt.exist", fileList.getAbsolutePath()));

            }
            else if (!fileList.isFile())
            {
                throw new BuildException(translate("jacksum.file.isnt.file", fileList.getAbsolutePath()));
            }
        }
        else
        {
            // This relative default resolves against the JVM working directory, as does "." below.
            if (output == null)
                output = new File("list.jacksum");

            if (signDir == null)
            {
                signDir = new File(".");
                try
                {
                    // The canonical form turns "." into a real path; if that fails, the absolute
                    // path is kept.
                    signDir = signDir.getCanonicalFile();
                }
                catch (IOException ignore)
                {
                    signDir = signDir.getAbsoluteFile();
                }
            }

            // An explicit signDir is checked too, so a missing path or a non-directory fails here.
            if (!signDir.isDirectory())
            {
                throw new BuildException(translate("jacksum.file.isnt.dir", signDir.getAbsolutePath()));
            }
        }
    }

}

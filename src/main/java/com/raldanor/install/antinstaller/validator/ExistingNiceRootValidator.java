package com.raldanor.install.antinstaller.validator;

import java.io.File;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.ValidationException;

/**
 * This {@link Validator} simply checks if directory should be present and actually contains EF
 * installation.<br>
 * After that, runs the super() for double checks.
 *
 */
public class ExistingNiceRootValidator extends NoPromptDirectoryValidator
{

    private static final String RALDANOR_DIRECTORY_INVALID_NICEROOT = "nice.root.dir.invalid";

    @Override
    public void validate(final String niceRootPath, final InstallerContext installerContext) throws Exception
    {
        final File efRoot = new File(niceRootPath, "raldanor");
        final File tomcatRoot = new File(niceRootPath, "tomcat");
        final File currentVersionFile = new File(efRoot, "current-version");

        // Two layouts are accepted: raldanor plus tomcat directories, or raldanor holding a
        // current-version file. Either one is enough.
        final Boolean checkPreEF2015 = efRoot.exists() && efRoot.isDirectory() && tomcatRoot.exists() && tomcatRoot.isDirectory();
        final Boolean checkEF2015 = efRoot.exists() && efRoot.isDirectory() && currentVersionFile.exists() && currentVersionFile.isFile();
        
        if (!checkPreEF2015 && !checkEF2015)
        {
            throw new ValidationException(RALDANOR_DIRECTORY_INVALID_NICEROOT, new IllegalArgumentException(
                    niceRootPath));
        }
        // The base directory checks run only after a layout has matched.
        super.validate(niceRootPath, installerContext);
    }

}

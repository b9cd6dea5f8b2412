/*
 * On Linux, fails validation when the selinuxenabled command exists and exits with code 0. Other
 * systems, or a missing command, pass. The input string is never read.
 */
package com.raldanor.install.antinstaller.validator;

import com.raldanor.install.utils.InstallUtils;

import java.io.File;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.ValidationException;

public class OsArchitectureValidator extends AbstractValidator
{
    private static final String SELINUXENABLED = "/usr/sbin/selinuxenabled";

    /** The error message */
    private static final String ERROR_MSG = "os.arch.selinuxenabled";

    @Override
    public void validate(final String ignored, final InstallerContext installerContext) throws Exception
    {
        if (InstallUtils.isLinux())
        {
            /*
             * Validates SELINUX Security framework.
             */
            final File command = new File(SELINUXENABLED);
            // execute discards the command's output and returns true only for exit code 0. An
            // IOException from starting the command propagates.
            if (command.exists() && execute(command.getAbsolutePath()))
            {
                throw new ValidationException(ERROR_MSG);
            }
        }
    }

}

package com.raldanor.install.antinstaller.validator;

import com.raldanor.install.utils.InstallUtils;

import java.io.File;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.ValidationException;

/**
 * This {@link Validator} checks:
 * <ul>
 * <li>if the JAVA_HOME is defined</li>
 * <li>if the JAVA_HOME actually contains the java command in its "bin" directory</li>
 * <li>tries to launch java commnad under JAVA_HOME to check success condition</li>
 * </ul>
 *
 */
public class JavaHomeValidator extends AbstractValidator
{

    @Override
    public void validate(final String javaHome, final InstallerContext installerContext) throws Exception
    {
        if (InstallUtils.isVoid(javaHome))
        {
            throw new ValidationException("java.home.not.defined");
        }

        // Existence alone is not enough: the -version run below must also exit with 0.
        final File javaCmd = new File(InstallUtils.findJavaExecutableFor(javaHome));
        if (!javaCmd.exists())
        {
            throw new ValidationException("java.cmd.doesnot.exist", new IllegalArgumentException(javaHome));
        }

        if (!execute(javaCmd.getAbsolutePath(), "-version"))
        {
            throw new ValidationException("java.cmd.error.launch", new IllegalArgumentException(javaHome));
        }

        return;
    }

}

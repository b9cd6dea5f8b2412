package com.raldanor.install.antinstaller.validator;

import com.raldanor.install.utils.InstallUtils;

import java.io.File;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.ValidationException;

/**
 * This {@link Validator} checks:
 * <ul>
 * <li>if a directory has been set or not</li>
 * <li>if the path is absolute or not</li>
 * <li>if the directory is already present but is a file or not</li>
 * <li>if the directory is already present but the current user cannot write on it or not and cannot
 * create it due to a premissions problem</li>
 * </ul>
 * <p/>
 * It does NOT ask for prompting, just performs these basic checks.
 *
 */
public class NoPromptDirectoryValidator extends AbstractValidator
{

    private static final String INSUFFICIENT_PERMISSIONS = "dir.insufficient.permissions";

    private static final String DIRECTORY_NOT_WRITABLE = "dir.not.writable";

    private static final String NOT_DIRECTORY_BUT_FILE = "dir.is.file";

    private static final String NOT_AN_ABSOLUTE_PATH = "dir.not.absolute.pah";

    private static final String EMPTY_DIRNAME = "dir.empty.name";

    @Override
    public void validate(final String s, final InstallerContext installerContext) throws Exception
    {
        if (!InstallUtils.isVoid(s))
        {
            // 1. must be full path
            File dir = new File(s);
            // A relative path would resolve against the installer's working directory, so it is
            // refused.
            if (dir.isAbsolute())
            {
                // 1.1 check if the user has read and write permissions
                if (userHasPermissions(dir))
                {
                    if (dir.isFile())
                    {
                        throw new ValidationException(NOT_DIRECTORY_BUT_FILE, new IllegalArgumentException(s));
                    }
                    else if (dir.exists() && !dir.canWrite())
                    {
                        throw new ValidationException(DIRECTORY_NOT_WRITABLE, new IllegalArgumentException(s));
                    }
                }
                else
                {
                    throw new ValidationException(INSUFFICIENT_PERMISSIONS, new IllegalArgumentException(s));
                }
            }
            else
            {
                throw new ValidationException(NOT_AN_ABSOLUTE_PATH, new IllegalArgumentException(s));
            }
        }
        else
        {
            throw new ValidationException(EMPTY_DIRNAME);
        }
    }

    /**
     * If file does not exist {@link File#canRead()} or {@link File#canWrite()} returns false.
     * So, look up for first existing parent directory. If we get an OK we can proceed.
     */
    private boolean userHasPermissions(final File dir)
    {
        boolean userHasPermissions = true;
        File validDirecotory = findFirstValidDirectory(dir);
        // Null means no ancestor exists at all; permission is then assumed, not denied.
        if (validDirecotory != null)
        {
            userHasPermissions = validDirecotory.canRead() && validDirecotory.canWrite();
        }
        return userHasPermissions;
    }

    private File findFirstValidDirectory(final File dir)
    {
        File aValidDirectory = dir;
        // Walks upwards: for /opt/nice/new where only /opt exists, this returns /opt.
        while (aValidDirectory != null && !aValidDirectory.exists())
        {
            aValidDirectory = aValidDirectory.getParentFile();
        }
        return aValidDirectory;
    }

}

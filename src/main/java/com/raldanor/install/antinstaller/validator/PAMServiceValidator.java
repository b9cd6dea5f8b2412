/*
 * Accepts a non-void service name only when an entry of that name exists under /etc/pam.d. The
 * path is built with the platform separator.
 */
package com.raldanor.install.antinstaller.validator;

import com.raldanor.install.utils.InstallUtils;

import java.io.File;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.ValidationException;

/**
 * This {@link Validator} checks if the given PAM service exists as file in the standard directory.
 *
 */
public class PAMServiceValidator extends AbstractValidator
{
    private static final String SEP = File.separator;

    private static final String EMPTY_SERVICENAME = "service.empty.name";

    private static final String FILE_NOT_EXIST = "file.not.exist";

    @Override
    public void validate( final String text, final InstallerContext ctx ) throws Exception
    {
        if( !InstallUtils.isVoid( text ) )
        {
            final String fname = SEP+"etc"+SEP+"pam.d"+SEP+text;
            File file = new File(fname);
            
            // exists() is also true for a directory, so any entry with that name passes. The full
            // path becomes the error's cause, which supplies the message argument.
            if( !file.exists() )
            {
                throw new ValidationException(FILE_NOT_EXIST, new IllegalArgumentException(fname));
            }
        }
        else
        {
            throw new ValidationException(EMPTY_SERVICENAME);
        }
    }
}

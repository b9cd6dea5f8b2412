/*
 * Rejects a void input with a ValidationException keyed by DN_NULL. Any other value passes,
 * because the value's format is never checked.
 */
package com.raldanor.install.antinstaller.validator;

import com.raldanor.install.utils.InstallUtils;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.ValidationException;

/**
 * This {@link Validator} simply checks non void inputs
 *
 */
public class DistinguishedNameValidator extends AbstractValidator
{

    /**
     * Message key that AbstractValidator.getErrorMessage translates through the I18nHelper of this
     * class's package.
     */
    private static final String DN_NULL = "distinguishedname.null";

    @Override
    public void validate(final String s, final InstallerContext installerContext) throws Exception
    {
        if (InstallUtils.isVoid(s))
        {
            throw new ValidationException(DN_NULL);
        }
    }

}

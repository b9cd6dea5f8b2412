package com.raldanor.install.antinstaller.validator;

import java.io.File;
import java.util.Locale;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.ValidationException;

/**
 * This {@link Validator} checks:
 * <ul>
 * <li>if a directory is actually present or not</li>
 * <li>prompt if it's not and this can be created</li>
 * </ul>
 * <p/>
 * Before that, runs the super() for base checks.
 */
public class DirectoryValidator extends NoPromptDirectoryValidator
{

    private static final String USER_REJECTED_DIRECTORY_CREATION = "dir.user.rejected.creation";
    private static final String PROMPT_DIRECTORY_CREATION = "dir.prompt.creation";

    /*
     * (non-Javadoc)
     * @see org.tp23.antinstaller.input.Validator#validate(java.lang.String, org.tp23.antinstaller.InstallerContext)
     */
    @Override
    public void validate(String s, InstallerContext installerContext) throws Exception
    {
        // 1. perform base checks
        super.validate(s, installerContext);

        // The base checks passed, so the path is non-empty, absolute and not a plain file.
        File dir = new File(s);
        if (!dir.exists())
        {
            // 1.1 No, the directory isn't present so, ask to the customer
            final String promptMessage = translate(PROMPT_DIRECTORY_CREATION, new String[] {
                s
            }, Locale.ENGLISH);
            // This only asks and does not create the directory. A refusal fails validation; an
            // accept lets a missing directory pass. The prompt is always in English.
            final boolean yesno = installerContext.getMessageRenderer().prompt(promptMessage);
            if (!yesno)
            {
                // 1.2 User rejected to create it...
                throw new ValidationException(USER_REJECTED_DIRECTORY_CREATION, false);
            }
        }
    }

}

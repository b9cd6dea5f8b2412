/*
 * Accepts a parent directory for a neutro setup only if three things hold. Its path has no
 * whitespace, it passes DirectoryValidator's checks (which may prompt to create it), and it holds
 * no conf or bin entry. The whitespace test runs first, so a bad path fails before any prompt.
 * Each check throws a ValidationException with the path as its cause, so the first failure found
 * is the one reported.
 */
package com.raldanor.install.antinstaller.validator;

import java.io.File;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.ValidationException;

/**
 * This {@link Validator} simply checks there are no neutro directories already present into the neutro
 * root.<br>
 * It also runs the super() checks.
 *
 */
public class NeutroRootValidator extends DirectoryValidator
{

    private static final String NEUTRO_DIRECTORY_ALREADY_EXISTS = "nice.neutro.dir.already.exists";
    private static final String NEUTRO_CONF_FILE_ALREADY_EXISTS = "nice.neutro.conf.file.already.exists";
    private static final String NEUTRO_BIN_FILE_ALREADY_EXISTS = "nice.neutro.bin.file.already.exists";
    private static final String NEUTRO_DIRECTORY_CONTAINS_WHITESPACES = "nice.neutro.dir.contains.whitespace";

    @Override
    public void validate(final String neutroParentPath, final InstallerContext installerContext) throws Exception
    {
        if (containsWhiteSpaces(neutroParentPath))
        {
            throw new ValidationException(NEUTRO_DIRECTORY_CONTAINS_WHITESPACES);
        }

        super.validate(neutroParentPath, installerContext);

        // check neutro conf
        File neutroConf = new File(neutroParentPath, "conf");
        // A conf directory and a bin directory share one message key, so that message cannot say
        // which of the two was found.
        if (neutroConf.exists() && neutroConf.isDirectory())
        {
            throw new ValidationException(NEUTRO_DIRECTORY_ALREADY_EXISTS, new IllegalArgumentException(neutroParentPath));
        }
        if (neutroConf.exists() && neutroConf.isFile())
        {
            throw new ValidationException(NEUTRO_CONF_FILE_ALREADY_EXISTS, new IllegalArgumentException(neutroParentPath));
        }
        
        // check neutro bin 
        File neutroBin = new File(neutroParentPath, "bin");
        if (neutroBin.exists() && neutroBin.isDirectory())
        {
            throw new ValidationException(NEUTRO_DIRECTORY_ALREADY_EXISTS, new IllegalArgumentException(neutroParentPath));
        }
        if (neutroBin.exists() && neutroBin.isFile())
        {
            throw new ValidationException(NEUTRO_BIN_FILE_ALREADY_EXISTS, new IllegalArgumentException(neutroParentPath));
        }
    }
    
    /**
     * @param value
     *            the input value
     * @return <code>true</code> if there is a whitespace in the string, <code>false</code> otherwise.
     */
    private boolean containsWhiteSpaces(String value)
    {
        // Null counts as having no whitespace here, so judging null is left to super.validate.
        if (value == null)
        {
            return false;
        }
        final int length = value.length();
        for (int i = 0; i < length; i++)
        {
            // Character.isWhitespace also matches tabs and line breaks, but not the non-breaking
            // space. For example, "/opt/a\tb" is rejected.
            if (Character.isWhitespace(value.charAt(i)))
            {
                return true;
            }
        }
        return false;
    }


}

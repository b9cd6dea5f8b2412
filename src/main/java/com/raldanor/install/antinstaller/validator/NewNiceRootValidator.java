package com.raldanor.install.antinstaller.validator;

import java.io.File;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.ValidationException;

/**
 * This {@link Validator} simply checks there are no raldanor and tomcat directories already present into the nice
 * root.<br>
 * It also runs the super() checks.
 *
 */
public class NewNiceRootValidator extends DirectoryValidator
{

    private static final String RALDANOR_DIRECTORY_ALREADY_EXISTS = "nice.root.ef.dir.already.exists";
    private static final String RALDANOR_FILE_ALREADY_EXISTS = "nice.root.ef.file.already.exists";
    private static final String TOMCAT_DIRECTORY_ALREADY_EXISTS = "nice.root.tomcat.dir.already.exists";
    private static final String TOMCAT_FILE_ALREADY_EXISTS = "nice.root.tomcat.file.already.exists";
    private static final String RALDANOR_DIRECTORY_CONTAINS_WHITESPACES = "nice.root.ef.dir.contains.whitespace";

    @Override
    public void validate(final String niceRootPath, final InstallerContext installerContext) throws Exception
    {
        // Whitespace is checked before anything else, so its error wins over the base directory
        // errors.
        if (containsWhiteSpaces(niceRootPath))
        {
            throw new ValidationException(RALDANOR_DIRECTORY_CONTAINS_WHITESPACES);
        }

        super.validate(niceRootPath, installerContext);

        // check raldanor
        File efRoot = new File(niceRootPath, "raldanor");
        // Refuses a root that already holds raldanor or tomcat, as a directory or a file. When
        // both exist, the raldanor error is the one shown.
        if (efRoot.exists() && efRoot.isDirectory())
        {
            throw new ValidationException(RALDANOR_DIRECTORY_ALREADY_EXISTS, new IllegalArgumentException(niceRootPath));
        }
        if (efRoot.exists() && efRoot.isFile())
        {
            throw new ValidationException(RALDANOR_FILE_ALREADY_EXISTS, new IllegalArgumentException(niceRootPath));
        }
        
        // check tomcat 
        File tomcatRoot = new File(niceRootPath, "tomcat");
        if (tomcatRoot.exists() && tomcatRoot.isDirectory())
        {
            throw new ValidationException(TOMCAT_DIRECTORY_ALREADY_EXISTS, new IllegalArgumentException(niceRootPath));
        }
        if (tomcatRoot.exists() && tomcatRoot.isFile())
        {
            throw new ValidationException(TOMCAT_FILE_ALREADY_EXISTS, new IllegalArgumentException(niceRootPath));
        }
    }

    /**
     * @param value
     *            the input value
     * @return <code>true</code> if there is a whitespace in the string, <code>false</code> otherwise.
     */
    private boolean containsWhiteSpaces(String value)
    {
        // Null counts as no whitespace, so the base validator reports it as an empty name.
        if (value == null)
        {
            return false;
        }
        final int length = value.length();
        for (int i = 0; i < length; i++)
        {
            if (Character.isWhitespace(value.charAt(i)))
            {
                return true;
            }
        }
        return false;
    }

}

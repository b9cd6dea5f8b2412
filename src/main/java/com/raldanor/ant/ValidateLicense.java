/*
 * Fails the build unless the license file at path passes DefaultLicenseManager.checkLicenseFile
 * for the given component. execute first checks that path is set and exists. It then maps each
 * license exception type to its own translated BuildException message, logging the original
 * exception at error level first.
 */
package com.raldanor.ant;

import com.raldanor.common.license.DefaultLicenseManager;
import com.raldanor.common.license.ExpiredLicenseException;
import com.raldanor.common.license.InvalidLicenseAttributeException;
import com.raldanor.common.license.InvalidLicenseException;
import com.raldanor.common.license.InvalidLicenseIpException;
import com.raldanor.common.license.InvalidLicenseVersionException;
import com.raldanor.common.license.LicenseFileNotFoundException;
import com.raldanor.common.license.LicenseValidationException;
import com.raldanor.common.license.NoSuchLicenseException;
import com.raldanor.common.license.SystemValidationException;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class ValidateLicense extends RaldaNorTask
{
    private File path;
    /**
     * Passed unchanged to checkLicenseFile and to the missing-component message.
     */
    private String component;

    /**
     * @return the path
     */
    public File getPath()
    {
        return path;
    }

    /**
     * @param path
     *            the path to set
     */
    public void setPath(final File path)
    {
        this.path = path;
    }

    /**
     * @return the component
     */
    public String getComponent()
    {
        return component;
    }

    /**
     * @param component
     *            the component to set
     */
    public void setComponent(final String component)
    {
        this.component = component;
    }

    @Override
    public void execute() throws BuildException
    {
        // Each pre-check logs a plain English error before throwing the translated message.
        if (path == null)
        {
            log("License path wasn't given", Project.MSG_ERR);
            throw new BuildException(translate("validate.license.null.path"));
        }

        // exists() accepts a directory as well as a file; only a missing path is rejected here.
        if (!path.exists())
        {
            log("License path doesn't exist: " + path, Project.MSG_ERR);
            throw new BuildException(translate("validate.license.doesnot.exist"));
        }

        try
        {
            // Java rejects a catch that follows one for its supertype, so this order compiles only
            // if no earlier clause covers a later one. A new exception type must go above any
            // catch that would already match it.
            DefaultLicenseManager.checkLicenseFile(path.getAbsolutePath(), getComponent());
        }
        catch (LicenseFileNotFoundException lfnfe)
        {
            log(lfnfe, Project.MSG_ERR);
            // From here on, each message gets the absolute path as its first argument, followed by
            // details taken from the exception.
            throw new BuildException(translate("validate.license.doesnot.exist", path.getAbsoluteFile()));
        }
        catch (InvalidLicenseException ile)
        {
            log(ile, Project.MSG_ERR);
            // The BuildException gets only the message text, not the caught exception as its
            // cause, so the stack trace appears only in the log call above.
            throw new BuildException(translate("validate.license.is.invalid", path.getAbsoluteFile(), ile.getMessage()));
        }
        catch (NoSuchLicenseException nsle)
        {
            log(nsle, Project.MSG_ERR);
            throw new BuildException(translate("validate.license.missing.component", path.getAbsoluteFile(),
                    getComponent()));
        }
        catch (ExpiredLicenseException ele)
        {
            log(ele, Project.MSG_ERR);
            throw new BuildException(translate("validate.license.has.expired", path.getAbsoluteFile()));
        }
        catch (InvalidLicenseIpException ilie)
        {
            log(ilie, Project.MSG_ERR);
            // The IP message carries both values from the exception, getIp then getHostAddress,
            // after the path.
            throw new BuildException(translate("validate.license.has.invalid.IP", path.getAbsoluteFile(),
                    ilie.getIp(), ilie.getHostAddress()));
        }
        catch (InvalidLicenseVersionException ilve)
        {
            log(ilve, Project.MSG_ERR);
            // Expected and actual versions come from the exception, in that order.
            throw new BuildException(translate("validate.license.has.invalid.version", path.getAbsoluteFile(),
                    ilve.getExpected(), ilve.getActual()));
        }
        catch (InvalidLicenseAttributeException ilae)
        {
            log(ilae, Project.MSG_ERR);
            throw new BuildException(translate("validate.license.has.invalid.attribute", path.getAbsoluteFile(),
                    ilae.getMessage()));
        }
        catch (LicenseValidationException lve)
        {
            log(lve, Project.MSG_ERR);
            throw new BuildException(translate("validate.license.validation.failed", path.getAbsoluteFile(),
                    lve.getMessage()));
        }
        catch (SystemValidationException sve)
        {
            log(sve, Project.MSG_ERR);
            throw new BuildException(translate("validate.system.validation.failed", path.getAbsoluteFile(),
                    sve.getMessage()));
        }
    }

}

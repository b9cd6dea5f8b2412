package com.raldanor.install.antinstaller.validator;

import com.raldanor.common.license.DefaultLicenseManager;
import com.raldanor.common.license.ExpiredLicenseException;
import com.raldanor.common.license.InvalidLicenseAttributeException;
import com.raldanor.common.license.InvalidLicenseException;
import com.raldanor.common.license.InvalidLicenseIpException;
import com.raldanor.common.license.InvalidLicenseVersionException;
import com.raldanor.common.license.LicenseFileNotFoundException;
import com.raldanor.common.license.LicenseUtil;
import com.raldanor.common.license.LicenseValidationException;
import com.raldanor.common.license.NoSuchLicenseException;
import com.raldanor.common.license.SystemValidationException;
import com.raldanor.install.utils.InstallUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.ValidationException;

/**
 * This {@link Validator} checks the license file, optionally against a component, and stores the
 * licensed product.
 */
public class LicenseValidator extends AbstractValidator {

    /** Custom Ant properties */
    private static final String EF_PRODUCT = "ef.product";

    @Override
    public void validate(final String s, final InstallerContext installerContext) throws ValidationException {

        // Setting the system property ef.skip.license.check to true bypasses every check and
        // leaves ef.product unset.
        if (Boolean.getBoolean("ef.skip.license.check")) {
            installerContext.log("Skipping license check. Please contact support@helpdesk.example to get a valid license.");
            return;
        }

        if (InstallUtils.isVoid(s)) {
            throw new ValidationException("license.null.path");
        }

        final String licenseFilePath;
        final String licenseComponent;
        // 1. split the string into two components: path + component
        // 1.1 In case one we have "path,component", so we have to validate against
        // the component
        // 1.2 In case two, we have just "path" (no comma), so no component is given.
        int index = s.lastIndexOf(",");
        // The split is at the last comma, so the path may contain commas: "/opt/a,b/lic.xml,comp"
        // gives the path "/opt/a,b/lic.xml" and the component "comp". A trailing comma gives an
        // empty component, not null.
        if (index >= 0) {
            String temp = s;
            licenseFilePath = temp.substring(0, index);
            licenseComponent = temp.substring(index + 1);
        } else {
            licenseFilePath = s;
            licenseComponent = null;
        }

        // 2. now perform the effective validation and get the product name
        // 2.1 First of all, disable SYSOUT and SYSERR from every validation
        // otherwizzze we
        // cannot avoid messing up with the looks of the bean forms.
        final PrintStream sysout = System.out;
        final PrintStream syserr = System.err;
        // Discards every byte written to it.
        final PrintStream prstream = new PrintStream(new OutputStream() {

            @Override
            public void write(int b) throws IOException {
            }

        });
        // This is process-wide: output from any thread is dropped until the finally block restores
        // the saved streams.
        System.setOut(prstream);
        System.setErr(prstream);

        try {
            // 2.1 Validate the license file
            DefaultLicenseManager.checkLicenseFile(licenseFilePath, licenseComponent);
            // 2.2 Get the information related to the product: we will need
            // something with which we can show a value in the user interface
            final String product = LicenseUtil.getLicenseProduct(licenseFilePath);
            // Stored as an installer result property under ef.product.
            installerContext.getInstaller().getResultContainer().setProperty(EF_PRODUCT, product);
            installerContext.log("Set '" + EF_PRODUCT + "' to '" + product + "'");

        } catch (LicenseFileNotFoundException lfnfe) {
            // The full exception goes to the log; the user sees only the keyed message with the
            // path and the details of the failure.
            installerContext.getLogger().log(lfnfe);
            throw new ValidationException("license.doesnot.exist", new IllegalArgumentException(licenseFilePath));
        } catch (InvalidLicenseException ile) {
            installerContext.getLogger().log(ile);
            throw new ValidationException("license.is.invalid", new FormatArgumentsException(licenseFilePath, ile.getMessage()));
        } catch (NoSuchLicenseException nsle) {
            installerContext.getLogger().log(nsle);
            throw new ValidationException("license.missing.component", new FormatArgumentsException(licenseFilePath, licenseComponent));
        } catch (ExpiredLicenseException ele) {
            installerContext.getLogger().log(ele);
            throw new ValidationException("license.has.expired", new IllegalArgumentException(licenseFilePath));
        } catch (InvalidLicenseIpException ilie) {
            installerContext.getLogger().log(ilie);
            throw new ValidationException("license.has.invalid.IP", new FormatArgumentsException(licenseFilePath, ilie.getIp(),
                    ilie.getHostAddress()));
        } catch (InvalidLicenseVersionException ilve) {
            installerContext.getLogger().log(ilve);
            throw new ValidationException("license.has.invalid.version", new FormatArgumentsException(licenseFilePath,
                    ilve.getExpected(), ilve.getActual()));
        } catch (InvalidLicenseAttributeException ilae) {
            installerContext.getLogger().log(ilae);
            throw new ValidationException("license.has.invalid.attribute", new FormatArgumentsException(licenseFilePath,
                    ilae.getMessage()));
        } catch (LicenseValidationException lve) {
            installerContext.getLogger().log(lve);
            throw new ValidationException("license.validation.failed", new FormatArgumentsException(licenseFilePath, lve.getMessage()));
        } catch (SystemValidationException sve) {
            installerContext.getLogger().log(sve);
            throw new ValidationException("system.validation.failed", new FormatArgumentsException(licenseFilePath, sve.getMessage()));
        } finally {
            // Restored on every path, including unchecked exceptions.
            System.setOut(sysout);
            System.setErr(syserr);
        }

    }
}

package com.raldanor.install.antinstaller.validator;

import com.raldanor.install.utils.InstallUtils;

import java.io.File;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.ValidationException;

/**
 * A validator for unix username
 *
 */
public class UserValidator extends AbstractValidator {

    private static final String USR_BIN_ID = "/usr/bin/id";

    private static final String BIN_ID = "/bin/id";

    @Override
    public void validate(final String username, final InstallerContext context) throws Exception {
        // A blank name passes only when the current extension's empty.allowed flag is true.
        // Otherwise it is rejected as user.null.name.
        if (emptyAllowed(context) && InstallUtils.isVoid(username)) {
            return;
        }
        if (InstallUtils.isVoid(username)) {
            throw new ValidationException("user.null.name");
        }
        performOperatingSystemChecks(username);
    }

    /*
     *
     * Loads the additional parameter empty.allowed from the current externality
     * and returns TRUE if empty values are allowed. Empty allowed arameters allow user
     * to write Empty values in the empty.allowed parameter of the connector
     */
    private boolean emptyAllowed(final InstallerContext context) {
        // Two-step lookup: the extension being validated, then "<ext>.empty.allowed". For example,
        // ext "x" reads "x.empty.allowed". A missing property gives parseBoolean(null), which is
        // false.
        final String extValidated =
                context.getInstaller().getResultContainer().getProperty("current.ext.validated");
        final String emptyAllowed =
                context.getInstaller().getResultContainer()
                        .getProperty(extValidated + ".empty.allowed");
        return Boolean.parseBoolean(emptyAllowed);
    }

    private void performOperatingSystemChecks(final String username) throws Exception {
        // On Windows no further checks run, so any non-blank name is accepted.
        if (InstallUtils.isWindows()) {
            doWindowsChecks(username);
        } else {
            doUnixChecks(username);
        }
    }

    private void doWindowsChecks(final String username) throws Exception {
        // nothing special to do on windows
    }

    private void doUnixChecks(final String username) throws Exception {
        // root is never accepted as the target user, even when the installer itself runs as root.
        if (InstallUtils.isRoot(username)) {
            throw new ValidationException("user.unix.cannot.use.root");
        }
        /* Check if user can access the login account */
        if (!InstallUtils.isRoot(JVM_OWNER) && !JVM_OWNER.equals(username)) {
            throw new ValidationException("user.unix.incorrect");
        }
        /* Check for account existence  **/
        if (exists(username)) {
            /* Check for nologin Shell */
            if (InstallUtils.isRoot(JVM_OWNER) && isInvalid(username)) {
                final String message = username;
                throw new ValidationException("user.unix.name.disabled", new IllegalArgumentException(message));
            }
        } else {
            /* The Login User is not Defined */
            final String message = username;
            throw new ValidationException("user.unix.doesnot.exist", new IllegalArgumentException(message));
        }
    }

    private boolean exists(final String username) throws Exception {
        // Lookup order for id: /usr/bin/id, then /bin/id, then plain "id" resolved through PATH.
        String idPath = "";
        File idProgramFile = new File(USR_BIN_ID);
        if (!idProgramFile.exists()) {
            idProgramFile = new File(BIN_ID);
            if (!idProgramFile.exists()) {
                //
                // ok as a last option we simply assume "id" is in the PATH
                //
                idPath = "id";
            } else {
                idPath = idProgramFile.getAbsolutePath();
            }
        } else {
            idPath = idProgramFile.getAbsolutePath();
        }
        return execute(idPath, username);
    }

    private boolean isInvalid(final String username) throws Exception {
        return !execute("su", "-", username, "-c", "/bin/sh -c 'id' </dev/null >>/dev/null");
    }

}

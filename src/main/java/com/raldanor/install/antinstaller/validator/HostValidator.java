/*
 * Checks that a host name resolves, or, when the name is void, that the local host does, and logs
 * each address found. Any failure becomes a yes/no prompt, and only a refusal fails validation, so
 * an unresolvable host can still be accepted as typed.
 */
package com.raldanor.install.antinstaller.validator;

import com.raldanor.install.utils.InstallUtils;

import java.net.InetAddress;
import java.util.Locale;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.ValidationException;

/**
 * This {@link Validator} checks if the given host can be reverted (resolved)
 *
 */
public class HostValidator extends AbstractValidator
{

    private static final String HOST_UNRESOLVABLE = "host.unresolvable";

    private static final String PROMPT_HOST_CHECK_SKIP = "host.check.skip";

    @Override
    public void validate(final String s, final InstallerContext installerContext) throws Exception
    {
        try
        {
            if (!InstallUtils.isVoid(s))
            {
                // One name may resolve to several addresses; all of them are logged, and none is
                // checked further.
                final InetAddress hosts[] = InetAddress.getAllByName(s);
                for (int i = 0; i < hosts.length; i++)
                {
                    installerContext.getLogger().log(hosts[i].toString());
                }
            }
            else
            {
                installerContext.getLogger().log("hostString is void! Trying to use InetAddress.getLocalHost() to retrieve hostname");
                // Void input falls back to the local host, so an empty field still passes when the
                // machine's own name resolves.
                final InetAddress localAddress = InetAddress.getLocalHost();
                installerContext.getLogger().log(localAddress.toString());
            }
        }
        catch (Exception e)
        {
            // Any Exception, not only a failed lookup, leads to the same prompt.
            installerContext.getLogger().log("Error: " + e);

            // 1. notify the error
            final String promptMessage = translate(PROMPT_HOST_CHECK_SKIP, new Object[] {
                s
            }, Locale.ENGLISH);
            final boolean yesno = installerContext.getMessageRenderer().prompt(promptMessage);
            // Declining raises HOST_UNRESOLVABLE; accepting returns normally and keeps the
            // unresolved value.
            if (!yesno)
            {
                throw new ValidationException(HOST_UNRESOLVABLE, false);
            }
        }
    }

}

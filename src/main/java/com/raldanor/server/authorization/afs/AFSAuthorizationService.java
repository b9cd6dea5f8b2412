package com.raldanor.server.authorization.afs;

import com.raldanor.common.utils.Utils;
import com.raldanor.server.authorization.os.OperatingSystemAuthorizationService;

/**
 * The <code>AFSAuthorizationService</code>
 * 
 */
public class AFSAuthorizationService extends OperatingSystemAuthorizationService {

    /**
     * The name of the executable to run to authenticate users.
     */
    private static final String AUTH_EXEC = "afs.auth ";
    
    /**
     * The <code>AFSAuthorizationService</code> constructor.
     * 
     * @param name
     *          the name of the <code>AuthorizationService</code>
     */
    public AFSAuthorizationService(String name) {
        super(name);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "AFSAuthorizationService";
    }

    @Override
    protected String createCommandScript() {
        // Plain concatenation, so bin() must end with a path separator, as the default from
        // createDefaultBin does. The trailing space in AUTH_EXEC stays part of the command string.
        return (bin() + AUTH_EXEC);
    }

    @Override
    protected String createTitle() {
        return ("title=\"Login to the AFS operating system\"");
    }

    @Override
    protected String createDefaultBin() {
        // ${EF_ROOT} is expanded when the default is built. The result is the plugin's bin
        // directory, including the trailing slash that createCommandScript relies on.
        return (Utils.expand("${EF_ROOT}/plugins/afs/bin/"));
    }

}

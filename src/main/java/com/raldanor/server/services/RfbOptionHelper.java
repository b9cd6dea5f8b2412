package com.raldanor.server.services;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.utils.PluginConf;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

final class RfbOptionHelper {

    private static final String RFB_BROWSE_BLACKLIST = "FM_BROWSE_BLACKLIST";

    /**
     * Volatile so the unlocked comparison below sees the latest string written under the lock.
     */
    private static volatile String rfbVrootBlackString = "";

    private static List<Path> rfbVrootBlackList = new ArrayList<Path>();

    private static final Object lock = new Object();

    private RfbOptionHelper() {
        super();
    }

    /**
     * Reads the fm plugin property on every call, but rebuilds the list only when its text
     * changed; the check is repeated under the lock so only one thread rebuilds. Entries are
     * ':'-separated: "/etc:/root" gives [/etc, /root]. Unparsable entries are logged and skipped.
     * Until the property is set, the list stays empty.
     */
    static List<Path> getVrootBlackList() {

        // trying to avoid synchronization each time
        // this assumption relies on the fact that the blacklisting attribute
        // does not
        // change frequently
        String newVrootBlackString = getBlacklistProperty();
        if (!rfbVrootBlackString.equals(newVrootBlackString)) {
            synchronized (lock) {
                if (!rfbVrootBlackString.equals(newVrootBlackString)) {
                    List<Path> newRfbVrootBlackList = new ArrayList<Path>();
                    rfbVrootBlackString = newVrootBlackString;
                    for (String path : rfbVrootBlackString.split(":")) {
                        try {
                            newRfbVrootBlackList.add(Paths.get(path));
                        } catch (InvalidPathException e) {
                            getLog().error(
                                        String.format("Unable to build path"
                                                    + " from string (%s)", path));
                        }
                    }
                    // A new list replaces the old one; a list is never modified after being
                    // stored.
                    rfbVrootBlackList = newRfbVrootBlackList;
                }
            }
        }

        return rfbVrootBlackList;
    }

    private static String getBlacklistProperty() {
        PluginConf fmConf = new PluginConf("fm");
        return fmConf.getProperties().getProperty(RFB_BROWSE_BLACKLIST, "");
    }

    static Path getVrootPath(String vrootString) {
        Path vrootPath;
        // @formatter:off
        // ef:rfb vroot tag can be something like:
        //  1.) /alfa/beta - legal
        //  2.) $VROOT - legal
        //  3.) . $VROOT - legal
        //  4.) file:///alfa/beta - legal
        //  5.) cifs://user:password@//host/data - it's legal, not sure if correct
        // also needs to consider $VROOT property for every service
        // @formatter:on
        if (!Utils.isVoid(vrootString)) {
            int protocolIndex = vrootString.indexOf("://");
            // Greater than zero, so a string starting with "://" has no scheme and is handled as a
            // non-URI.
            if (protocolIndex > 0) {
                // cases 4 and 5
                int pathIndex = vrootString.indexOf("/", protocolIndex + 3);
                if (pathIndex > -1) {
                    // extracting path starting from pathIndex
                    String vrootPathString = vrootString.substring(pathIndex);
                    vrootPath = Paths.get(vrootPathString);
                } else if (vrootString.length() == (protocolIndex + 3)) {
                    // nothing after '://' : vroot is '/'
                    vrootPath = Paths.get("/");
                    getLog().warn(
                                String.format("Attribute vroot (%s) doesn't"
                                            + " contain a valid path, using (/)",
                                            vrootString));
                } else if ("file".equals(vrootString
                            .substring(0, protocolIndex))) {
                    // we're assuming the host is missing only if the
                    // protocol is 'file' and a host cannot be parsed
                    if (vrootString.startsWith("$", protocolIndex + 3)) {
                        // this is used when vroot is $VROOT
                        vrootPath = Paths
                                    .get(vrootString.substring(protocolIndex
                                                + 3));
                    } else {
                        // corner case where host is missing but then is not a
                        // $VROOT
                        vrootPath = Paths.get("/");
                        getLog().warn(
                                    String.format("Attribute vroot (%s)"
                                                + " doesn't contain a valid path, using (/)",
                                                vrootString));
                    }
                } else {
                    vrootPath = Paths.get("");
                }
            } else {
                // asuming vroot is relative to '/'
                vrootPath = Paths.get("/");
                getLog().warn(
                            String.format("Attribute vroot (%s) is not a valid"
                                        + " URI, using (/) as path", vrootString));

            }
        } else {
            vrootPath = Paths.get("/");
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug(
                        String.format("Attribute vroot (%s), extracted vroot"
                                    + " path (%s)", vrootString, vrootPath));
        }

        return vrootPath;
    }

    private static Log getLog() {
        return LogFactory.getLog(RfbOptionHelper.class);
    }

}

/*
 * Orders environment variable names in three groups. EF_ROOT comes first, then the names listed in
 * EF_SYSTEM_VARS, then all other names. Within a group, names are ordered by String.compareTo. The
 * class is Serializable so that sorted collections built with it can be serialized.
 */
package com.raldanor.common.strategy;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * Compares two string to sort environment variables.
 * Environment variables are not sorted in a pure alphabetical order.
 * Variables are split into three groups:
 *   <ul>
 *     <li>EF_ROOT Group
 *     <li>EF_SYSTEM_VARS Group
 *     <li>The left variables
 *   </ul>
 * and are sorted by group, while inside each group
 * the alphabetical order is used.
 */
public class EfEnvComparator implements Comparator<String>, Serializable {
    private static final long serialVersionUID = 1415408344441619940L;
    @Override
    public final int compare(String string1, String string2) {
        // Null arguments throw rather than being sorted to either end.
        if (string1 == null || string2 == null)
            throw new NullPointerException( "Invalid null argument for EfEnvComparator" );
        else if ( string1.equals(string2) ) return 0;
        else if ( "EF_ROOT".equals(string1) ) return -1;
        else if ( "EF_ROOT".equals(string2) ) return 1;
        else if ( EF_SYSTEM_VARS.contains(string1) &&
                ! EF_SYSTEM_VARS.contains(string2) ) return -1;
        else if ( EF_SYSTEM_VARS.contains(string2) &&
                ! EF_SYSTEM_VARS.contains(string1) ) return 1;
        else return string1.compareTo(string2);
    }

    /**
     * The set is filled by the static block when the class loads, so it is complete before any
     * compare call. Membership is case-sensitive, so "UNIQUE_ID" does not match "unique_id".
     */
    private static final Set<String> EF_SYSTEM_VARS = new HashSet<String>();
    static {
        EF_SYSTEM_VARS.add("EF_LOGDIR");
        EF_SYSTEM_VARS.add("EF_ROOT");
        EF_SYSTEM_VARS.add("EF_PLUGIN_PATH");
        EF_SYSTEM_VARS.add("EF_ROOT_CONTEXT");
        EF_SYSTEM_VARS.add("CURRENT_PATH");
        EF_SYSTEM_VARS.add("EF_AGENT");
        EF_SYSTEM_VARS.add("EF_CALLSERVICE_REQUEST");
        EF_SYSTEM_VARS.add("EF_CONTEXT");
        EF_SYSTEM_VARS.add("EF_DOWNLOAD_URL");
        EF_SYSTEM_VARS.add("EF_LOGIN_NAME");
        EF_SYSTEM_VARS.add("EF_OUTPUT_MODE");
        EF_SYSTEM_VARS.add("EF_SESSION");
        EF_SYSTEM_VARS.add("EF_SPOOLER");
        EF_SYSTEM_VARS.add("EF_SPOOLER_URI");
        EF_SYSTEM_VARS.add("EF_USER");
        EF_SYSTEM_VARS.add("EF_WEBSERVICE_REQUEST");
        EF_SYSTEM_VARS.add("PATH_TRANSLATED");
        EF_SYSTEM_VARS.add("QUERY_STRING");
        EF_SYSTEM_VARS.add("HTTP_REFERER");
        EF_SYSTEM_VARS.add("REMOTE_ADDR");
        EF_SYSTEM_VARS.add("REMOTE_HOST");
        EF_SYSTEM_VARS.add("REQUEST_URL");
        EF_SYSTEM_VARS.add("SERVER_NAME");
        EF_SYSTEM_VARS.add("SERVER_PORT");
        EF_SYSTEM_VARS.add("unique_id");
        EF_SYSTEM_VARS.add("EF_RM_SPOOLER");
        EF_SYSTEM_VARS.add("EF_RM_SPOOLER_IS_REAPER");
        EF_SYSTEM_VARS.add("EF_RM_SPOOLER_TTL");
        EF_SYSTEM_VARS.add("EF_RM_SPOOLER_URI");
        EF_SYSTEM_VARS.add("EF_RM_SPOOLER_TYPE");
        EF_SYSTEM_VARS.add("EF_USE_CYGWIN");
        EF_SYSTEM_VARS.add("EF_USE_WINDOWSRPC");
    }
}

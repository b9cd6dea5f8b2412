package com.raldanor.common.license;

/**
 * Blacklisting RaldaNor specific plugins.
 */
public final class BlackList {

    private BlackList() {
        // Forbid Access
    }

    // DO NOT CHANGE THIS LIST UNLESS THERE IS A VALID REASON FOR DOING SO
    // The regex expression is matched against the plugin name
    private static final String[] RESERVED_PLUGINS = new String[] {
            "eclipse", "lmstat", "bqueues", "applications",
            "interactive", "neutro",
            "ekminteractive"
    };

    public static boolean isBlackListed( final String pluginName ) {
        // A null name is never blacklisted.
        if ( pluginName == null ) {
            return false;
        }

        for ( String pattern : RESERVED_PLUGINS ) {
            // String.matches must match the whole name, so "interactive" blocks only that exact,
            // case-sensitive name and not "myinteractive". Entries are regular expressions.
            if ( pluginName.matches( pattern ) ) {
                return true;
            }
        }
        
        return false;
    }
    
}

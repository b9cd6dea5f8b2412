package com.raldanor.common.utils;

/**
 * Version pkg info. (inlined string constants)
 */
public final class Version {
    /** year property */
    public static final String YEAR = "2017";

    /**
     * Holds only constants; not instantiable.
     */
    private Version() {
    }

    /** release property */
    public static final String RELEASE = YEAR.length() < 24 ? YEAR : "2010";

    /** version property */
    public static final String VERSION = "2017.0.41315".length() < 20 ? "2017.0.41315" : "4.1.0";

}

package com.raldanor.common.license;

import com.raldanor.common.utils.Version;

import java.io.File;

/**
 * Holds only constants and is never instantiated. The attribute and tag values must match the text
 * in existing license files.
 */
public abstract class LicenseConstants 
{
    public static final String PRODUCT = 
        "RaldaNor @PRODUCT@".length() < 18 ?  "RaldaNor @PRODUCT@" : "RaldaNor PRO"; // DO NOT MODIFY, always "RaldaNor PRO"

    /**
     * Drops the last dot-separated part only when the version has at least two dots. For example,
     * "2021.0.123" becomes "2021.0", while "5.0" stays "5.0".
     */
    public static final String MAJ_MIN_RELEASE = Version.VERSION.indexOf(".") != Version.VERSION.lastIndexOf(".") ? Version.VERSION.substring(0, Version.VERSION.lastIndexOf(".")) : Version.VERSION;; // DO NOT MODIFY

    public static final String USED_LICENSE_ID = "USED_LICENSE_ID";
    
    /**
     * Attribute name for License XML element, do not change value
     */
    public static final String XML_ATTR_LICENSED = "licensed";
    
    /**
     * Default License file name, do not change value
     */
    public static final String LICENSE_FILENAME = "license.ef";
    /**
     * Must stay the suffix of LICENSE_FILENAME.
     */
    public static final String LICENSE_FILE_EXT = ".ef";
    public static final String LICENSE_DIRECTORY = "license";

    /**
     * The name of the public key file, do not change value
     */
    public static final String LICENSE_PUBKEY_FILENAME = "license.epk";

    /**
     * The name of the License file property, do not change value
     */
    public static final String LICENSE_FILENAME_PROP = "EF_LICENSE";

    /**
     * The env variable/property that checks to where the licene files should be, do not change value
     */
    public static final String EF_LICENSE_PATH = "EF_LICENSE_PATH";

    /**
     * The default path that the license file is expect to be, do not change value
     */
    public static final String DEFAULT_LICENSE_PATH = "${EF_ROOT}" + File.separator + "license";

    /**
     * The default license file, do not change value
     *
     */
    public static final String DEFAULT_LICENSE_FILE = DEFAULT_LICENSE_PATH + File.separator + LICENSE_FILENAME;

    /**
     * Default name of hosts list file, do not change value
     */
    public static final String LICENSE_HOSTLIST_FILENAME = "license.hostlist";

    /**
     * The top element tag, do not change value
     */
    public static final String TAG_TOP = "ef-licenses";

    /**
     * Eginframe XML license document root tag name, do not change value
     */
    public static final String TAG_LICENSES = "ef-licenses";

    /**
     * Eginframe XML license document product-line tag name, do not change value
     */
    public static final String TAG_LICENSE_GROUP = "ef-license-group";

    // Attribute Tags - used on multiple levels
    public static final String ATTR_PRODUCT      = "product"; // do not change value
    public static final String ATTR_RELEASE      = "release"; // do not change value
    public static final String ATTR_FORMAT       = "format"; // do not change value

    /**
     * Eginframe XML license document technology tag name, do not change value
     */
    public static final String TAG_LICENSE = "ef-license";

    /**
     * The parser lowercases every attribute name before lookup, so these names must stay lowercase
     * or they will never match.
     */
    public static final String ATTR_TYPE = "type"; // do not change vallue
    public static final String ATTR_COMPONENT = "component"; // do not change value
    public static final String ATTR_VENDOR = "vendor"; // do not change value
    /**
     * The XML attribute is spelled "expiration", not "expiry".
     */
    public static final String ATTR_EXPIRY = "expiration"; // do not change value
    public static final String ATTR_IP = "ip"; // do not change value
    public static final String ATTR_LICENSEE = "licensee"; // do not change value    
    public static final String ATTR_UNITS = "units"; // do not change value
    public static final String ATTR_ENABLED_COMPONENTS = "enabled-components"; // do not change value
    public static final String ATTR_SIGNATURE = "signature"; // do not change value
    public static final String ATTR_UNITS_PER_USER = "units-per-user"; // do not change value
    public static final String ATTR_LICENSE_HOSTS = "license-hosts"; // do not change value
    public static final String ATTR_HOSTS_PREEMPTION = "hosts-preemption"; // do not change value

    // Default constants
    public static final String DEFAULT_EF_COMPONENT     = "EF Base";
    public static final String DEFAULT_NICE_VENDOR      = "NICE";
    /**
     * Same value as FORMAT_EF32. A group without a format attribute is treated as this oldest
     * format.
     */
    public static final String DEFAULT_FORMAT           = "1.0"; // do not change value

    public final static String FORMAT_EF32              = "1.0";
    public final static String FORMAT_EF414	        = "1.1";
    /**
     * Shares "2.0" with FORMAT_EF50x, so comparing format strings cannot tell the two apart.
     */
    public final static String FORMAT_LICENSE_HOSTS     = "2.0";
	
    public final static String FORMAT_EF50x             = "2.0";
    /**
     * New groups are at format "2.0".
     */
    public final static String CURRENT_LICENSE_FORMAT 	= FORMAT_EF50x;
	
    /**
     * These defaults are kept as text, in the same form the attribute would have in the XML.
     */
    public static final String DEFAULT_UNITS_PER_USER   = "1"; // do not change value
    public static final String DEFAULT_LICENSE_HOSTS    = "false"; // do not change value
    public static final String DEFAULT_HOSTS_PREEMPTION = "true"; // do not change value

    // all possible license attributes
    static final String LICENSE_ATTRIBUTES[] = 
    {
        ATTR_COMPONENT, ATTR_VENDOR, ATTR_TYPE,
        ATTR_IP, ATTR_UNITS, ATTR_UNITS_PER_USER, ATTR_LICENSE_HOSTS, ATTR_HOSTS_PREEMPTION,
        ATTR_EXPIRY, ATTR_LICENSEE, ATTR_SIGNATURE,
        ATTR_ENABLED_COMPONENTS
    };

    // license types - valid values for the license attribute 'type'
    public static final String LICENSE_TYPE_DEMO = "DEMO"; // do not change value
    public static final String LICENSE_TYPE_FULL = "FULL"; // do not change value
    public static final String LICENSE_TYPE_YEAR = "YEAR"; // do not change value
    public static final String LICENSE_TYPE_OEM = "OEM"; // do not change value

    // AWS license type, do not change vallue
    public static final String LICENSE_TYPE_AWS = "AWS";

    /**
     * The accepted values for the type attribute. A new LICENSE_TYPE_ constant is not accepted
     * unless it is also added here.
     */
    static final String LICENSE_TYPES[] = 
    {
        LICENSE_TYPE_DEMO, LICENSE_TYPE_FULL, LICENSE_TYPE_YEAR, LICENSE_TYPE_OEM, LICENSE_TYPE_AWS
    };

    /**
     * Maximal number of server tokens per JVM instance, do not change value
     */
    public static final int EF_SERVER_TOKENS = 10;

    /**
     * Default Algorithms
     * 
     */
    public static final String RANDOM_ALG_SHA           = "SHA1PRNG";
    /**
     * The JCA name of the SHA-1 based SecureRandom.
     */
    public static final String RANDOM_ALG__DFL          = RANDOM_ALG_SHA;

    /**
     * "SHA" is the JCA name of the SHA-1 digest.
     */
    public static final String DIG_ALG_SHA              = "SHA";
    public static final String DIG_ALG_MD2              = "MD2";
    public static final String DIG_ALG_MD5              = "MD5";
    public static final String DIG_ALG__DFL             = DIG_ALG_SHA;

    public static final String KP_ALG_DSA               = "DSA";
    public static final String KP_ALG_RSA               = "RSA";
    /**
     * Together, the digest, key-pair and signing defaults equal row "A" of ALGORITHMS, which is
     * SIGN_TYPE__DFL. Change them together or not at all.
     */
    public static final String KP_ALG__DFL              = KP_ALG_DSA;

    /**
     * Standard JCA Signature algorithm names.
     */
    public static final String SIGN_ALG_SHA_DSA         = "SHA1withDSA";
    public static final String SIGN_ALG_MD2_RSA         = "MD2withRSA";
    public static final String SIGN_ALG_MD5_RSA         = "MD5withRSA";
    public static final String SIGN_ALG_SHA_RSA         = "SHA1withRSA";
    public static final String SIGN_ALG__DFL            = SIGN_ALG_SHA_DSA;

    /*
     * Default signature type
     */
    public static final String SIGN_TYPE__DFL           = "A";

    /**
     * Column indexes into each ALGORITHMS row. They must follow the column order of that table.
     */
    public static final int ALG_NAME = 0;
    public static final int ALG_DIGEST = 1;
    public static final int ALG_KEYPAIR = 2;
    public static final int ALG_SIGNING = 3;
    
    /*
     * Combinations of algorithms to be used in key generation.
     * The first item is the name, and also the type to be used.
     * The second item is used to build the digest.
     * The third item is used to build the key PAIR.
     * The fourth item is used to sign data.
     */
    static final String [][] ALGORITHMS =
        {
            { "A", DIG_ALG_SHA, KP_ALG_DSA, SIGN_ALG_SHA_DSA },
            { "B", DIG_ALG_MD2, KP_ALG_RSA, SIGN_ALG_MD2_RSA },
            { "C", DIG_ALG_MD5, KP_ALG_RSA, SIGN_ALG_MD5_RSA },
            { "D", DIG_ALG_SHA, KP_ALG_RSA, SIGN_ALG_SHA_RSA },
        };
}

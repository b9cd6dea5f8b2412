/*
 * Static helpers for the licensing code. They load and cache the default license file to tell
 * which edition is installed, resolve license paths and dates, convert between bytes and Base64 by
 * hand, pack Properties into bytes, and parse IP filters. They also build the DOM license-status
 * document. getStatus drives that build: for each license it calls createLicenseElement,
 * createUnitsElement and createOwnerElement, then closes with appendLicenseStatistics. The cached
 * defaultLicenseFile is shared static state, filled lazily by getDefaultLicenseProduct and cleared
 * by resetForTest.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.RegexpUtil;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.DefaultSourceFactory;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.common.utils.xml.DocParser;

import java.io.File;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Collection of commonly used static methods.
 *
 */
public final class LicenseUtil
{
    // <license-status>

    static final String EF_LICENSE_STATUS     = "ef:license-status";

    // <license-list>

    static final String EF_LICENSE_LIST       = "ef:license-list";

    // <license-statistics>

    static final String EF_LICENSE_STATISTICS = "ef:license-statistics";

    // <license>

    static final String EF_LICENSE            = "ef:license";

    // <units>

    static final String EF_UNITS              = "ef:units";

    // <reclaims>

    static final String EF_RECLAIMS           = "ef:reclaims";

    // <owner-list>

    static final String EF_OWNER_LIST         = "ef:owner-list";

    // <owner>

    static final String EF_OWNER              = "ef:owner";
    
    // <owner> attributes

    static final String EF_OWNER_NAME       = "name";
    
    /**
     * Attribute names that createOwnerElement writes on each <owner> element; the server attribute
     * is written only when its value is not void.
     */
    static final String EF_OWNER_LOGIN_NAME = "login-name";
    
    static final String EF_OWNER_TYPE       = "type";
    
    static final String EF_OWNER_UNITS      = "units";
    
    static final String EF_OWNER_SERVER     = "server";

    // User types

    static final String EF_OWNER_TYPE_USER = "user";

    static final String EF_OWNER_TYPE_HOST = "host";

    /**
     * Returned by getOwnerType for SystemHttpSession instances; every other session maps to
     * EF_OWNER_TYPE_USER.
     */
    static final String EF_OWNER_TYPE_SYSTEM = "system";

    /** Default license file */
    private static LicenseFile defaultLicenseFile = null;

    /** Grace period, in hours, added to license expiration dates */
    private static final int   LICENSE_GRACE_HOURS  = 12;

    /**
     * isIpAny compares against this exact text; no other wildcard form is recognised.
     */
    private static final String ANY_ADDRESS = "*";

    private static final String REGEXP_DOT       = "\\.";
    /**
     * A non-zero first digit followed by any digits, so the pattern describes a positive integer
     * with no leading zero.
     */
    private static final String REGEXP_INT       = "[1-9][0-9]*";
    /**
     * One dotted-decimal octet: 25[0-5] covers 250-255, 2[0-4][0-9] covers 200-249, and the last
     * branch covers up to three digits that start with 0 or 1.
     */
    private static final String REGEXP_IP_BYTE   = "(25[0-5]|2[0-4][0-9]|[01]?[0-9]{1,2})";
    /**
     * Four octets joined by literal dots, with the octet pattern written out inline.
     */
    private static final String REGEXP_IP        = "((25[0-5]|2[0-4][0-9]|[01]?[0-9]{1,2})\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9]{1,2})";
    /**
     * A full address, a hyphen, then one more octet as the end of the range; parseIp splits this
     * form on the hyphen.
     */
    private static final String REGEXP_IP_RANGE  = "((25[0-5]|2[0-4][0-9]|[01]?[0-9]{1,2})\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9]{1,2})-(25[0-5]|2[0-4][0-9]|[01]?[0-9]{1,2})";
    /**
     * Two or more full addresses separated by commas, each comma followed by optional spaces; a
     * single address does not fit because the repeated group needs a trailing comma.
     */
    private static final String REGEXP_IP_LIST   = "(((25[0-5]|2[0-4][0-9]|[01]?[0-9]{1,2})\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9]{1,2}),( *))+((25[0-5]|2[0-4][0-9]|[01]?[0-9]{1,2})\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9]{1,2})";

    /**
     * Shared formatter that getExpirationFrom uses to render expiration dates as year-month-day.
     */
    static final DateFormat DAY_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /** Log */
    private static final Log itsLog = LogFactory.getLog(LicenseChecker.class
            .getName());

    /** Private constructor to prevent instantiation */
    private LicenseUtil()
    {
        // Does nothing!
    }

    /**
     * Is this an RaldaNor Professional Edition?
     * 
     * @return Returns <i>true</i> if an RaldaNor Professional Edition is
     *         installed.
     */
    public static boolean isProfessional()
    {
        // The edition checks all read the product of the first license group in the default
        // license file; a product such as "RaldaNor PRO" fits this pattern.
        return match(".* PRO", getDefaultLicenseProduct());
    }

    /**
     * Is this an RaldaNor Enterprise Edition?
     * 
     * @return Returns <i>true</i> if an RaldaNor Enterprise Edition is
     *         installed.
     */
    public static boolean isEnterprise()
    {
        // Reads the same product as isProfessional; "RaldaNor ENT" fits this pattern.
        return match(".* ENT", getDefaultLicenseProduct());
    }

    /**
     * Is this an RaldaNor Elements Edition?
     * 
     * @return Returns <i>true</i> if an RaldaNor Elements Edition is
     *         installed.
     */
    public static boolean isElements()
    {
        // A literal product name with no wildcard, unlike the PRO and ENT patterns.
        return match("RaldaNor ELEMENTS", getDefaultLicenseProduct());
    }

    /**
     * Get the product string from the default license file
     */
    private static String getDefaultLicenseProduct()
    {
        // Loaded once and cached in the static field. If loading fails the field stays null, so
        // each later call tries the load again.
        if (defaultLicenseFile == null)
        {
            try
            {
                // Appends license.ef to the directory from getLicensePath; getLicenseFile throws
                // LicenseFileNotFoundException when the expanded path is missing or unreadable.
                defaultLicenseFile = LicenseFile.load(getLicenseFile(getLicensePath()
                        + File.separator + "license.ef"));
                itsLog.debug("defaultLicenseFile: "
                        + defaultLicenseFile.getPath());
            }
            catch (LicenseFileNotFoundException e)
            {
                // Each load failure is only logged; the cache stays null and the method returns a
                // null product.
                itsLog.warn("Default license file does not exist", e);
            }
            catch (InvalidLicenseException e)
            {
                itsLog.warn("Default license file is not valid", e);
            }
            catch (InvalidLicenseAttributeException e)
            {
                itsLog.warn("Default license file is not well-formed", e);
            }
        }

        String product = null;
        if (defaultLicenseFile != null)
        {
            itsLog.debug("defaultLicenseFile.getLicenseGroups: "
                    + defaultLicenseFile.getLicenseGroups());
            // Only the first group's product counts. If the file held no groups, iterator().next()
            // would throw NoSuchElementException.
            LicenseGroup firstGroup = (LicenseGroup)defaultLicenseFile.getLicenseGroups()
                    .iterator()
                    .next();
            product = firstGroup.getProduct();
            itsLog.debug("defaultLicenseFile.firstGroup.product: " + product);
        }

        return product;
    }
    
    /**
     * Unlike getDefaultLicenseProduct, this loads the given path on every call and neither reads
     * nor fills the cache.
     */
    public static String getLicenseProduct(String licensePath)
    {
    	try
    	{
    		LicenseFile licenseFile = LicenseFile.load(licensePath);
            LicenseGroup firstGroup = (LicenseGroup)licenseFile.getLicenseGroups()
                    .iterator()
                    .next();
            String product = firstGroup.getProduct();        
            // Removes as many leading characters as the prefix has whenever the product is longer
            // than it, so "RaldaNor PRO" becomes "PRO".
            String pfx = "RaldaNor ";
            if (product.length() > pfx.length()) {
            	product = product.substring(pfx.length());
            }
            return product;
        }
        catch (LicenseFileNotFoundException e)
        {
            itsLog.warn("Default license file does not exist", e);
        }
        catch (InvalidLicenseException e)
        {
            itsLog.warn("Default license file is not valid", e);
        }
        catch (InvalidLicenseAttributeException e)
        {
            itsLog.warn("Default license file is not well-formed", e);
        }

        // Reached only after a load failure has been logged.
        return "PRO";
    }

    /** Returns the license file */
    static File getLicenseFile(String licenseFile)
            throws LicenseFileNotFoundException
    {
        File license = null;
        // Utils.expand runs before the existence and readability checks. A null name fails with
        // the same exception type as a missing file, so callers only have to handle
        // LicenseFileNotFoundException.
        if (licenseFile != null)
        {
            // Expand variables
            String path = Utils.expand(licenseFile);
            license = new File(path);

            if (!license.exists() || !license.canRead())
            {
                throw new LicenseFileNotFoundException(
                        "Error loading the license file (" + path + ")");
            }
        }
        else
        {
            throw new LicenseFileNotFoundException("Missing license file!");
        }
        return license;
    }

    /** Returns the path of the license */
    static String getLicensePath()
    {
        // Get path from system:
        String licensePath = Utils.getProperty("EF_LICENSE_PATH",
                Utils.expand(LicenseConstants.DEFAULT_LICENSE_PATH));

        // The EF_LICENSE_PATH property, read through Utils.getProperty, takes precedence over the
        // expanded default path.
        return licensePath;
    }

    /** Converts a date string to a Date */
    static Date stringToDate(String dateString)
    {
        if (Utils.isVoid(dateString))
        {
            throw new IllegalArgumentException("Null date");
        }
        // Only the exact ten-character length is checked up front. Content errors surface from the
        // parser as ParseException and are rethrown below as IllegalArgumentException.
        if (dateString.length() != "yyyy-MM-dd".length())
        {
            throw new IllegalArgumentException("Invalid date format: "
                    + dateString);
        }

        // A new formatter is built per call. SimpleDateFormat is lenient by default, so an
        // out-of-range month or day rolls over into the next one instead of failing.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd");

        try
        {
            // Both the parser and Calendar.getInstance use the default time zone, so the parsed
            // value is local midnight of the given day.
            Calendar exp = Calendar.getInstance();
            exp.setTime(dateFormat.parse(dateString));

            // update the expiration date adding a period of grace expressed
            // in hours...

            exp.add(Calendar.HOUR_OF_DAY, LICENSE_GRACE_HOURS);

            // The result is local noon of the given day: midnight from the parser plus
            // LICENSE_GRACE_HOURS, which is 12.
            return exp.getTime();
        }
        catch (ParseException ex)
        {
            throw new IllegalArgumentException("Invalid date format: "
                    + dateString);
        }
    }

    /** Transforms a 6-bit value into its Base64 char. */
    private static char base64Char(int i)
    {
        // Maps 0-25 to A-Z, 26-51 to a-z, 52-61 to 0-9, 62 to '+' and 63 to '/'; any value outside
        // 0..63 becomes '?'. For example, 27 gives 'a' + 1 = 'b'.
        if (i < 0)
        {
            return '?';
        }
        else if (i < 26)
        {
            return (char)('A' + (i - 0));
        }
        else if (i < 52)
        {
            return (char)('a' + (i - 26));
        }
        else if (i < 62)
        {
            return (char)('0' + (i - 52));
        }
        else if (i == 62)
        {
            return '+';
        }
        else if (i == 63)
        {
            return '/';
        }
        else
        {
            return '?';
        }
    }

    /** Transforms a Base64 char into its 6-bit value. */
    private static int base64Int(char c)
    {
        // Inverse of base64Char, tested in character-code order: letters first, then digits and
        // '=', then '+' and '/'. Any other character yields -1. For example, 'b' gives 98 - 97 +
        // 26 = 27.
        if (c >= 'A')
        {
            if (c <= 'Z')
            {
                return c - 'A' + 0;
            }
            if (c >= 'a')
            {
                if (c <= 'z')
                {
                    return c - 'a' + 26;
                }
            }
            return -1;
        }
        if (c >= '0')
        {
            if (c <= '9')
            {
                return c - '0' + 52;
            }
            // '=' lies between '9' and 'A' in character order, so padding is caught in this branch
            // and contributes zero bits.
            return c == '=' ? 0 : -1;
        }
        if (c == '+')
        {
            return 62;
        }
        if (c == '/')
        {
            return 63;
        }

        return -1;
    }

    /**
     * Converts a Base64 code into a byte array.
     */
    static byte[] base64ToBytes(String b64)
    {
        // The input must be padded to a multiple of four characters. An empty string would index
        // data[-1] and throw ArrayIndexOutOfBoundsException.
        char[] data = b64.toCharArray();
        int count = data.length;
        int lost = 0;
        // Up to two trailing '=' characters mark missing bytes, and each one removes one byte from
        // the output size.
        if (data[count - 1] == '=')
        {
            lost++;
        }
        if (data[count - 2] == '=')
        {
            lost++;
        }

        // Three bytes per four characters, minus the padding count. Eight characters ending in one
        // '=' give 6 - 1 = 5 bytes.
        byte[] out = new byte[(count / 4 * 3) - lost];
        int oi = 0;
        int in = 0;
        int b = 0;

        while ((in + 3) < data.length)
        {
            // A character outside the alphabet decodes to -1, whose set bits overwrite
            // neighbouring positions in the OR. Bad input therefore gives wrong bytes rather than
            // an exception.
            b = (base64Int(data[in + 0]) << 18)
                    | (base64Int(data[in + 1]) << 12)
                    | (base64Int(data[in + 2]) << 6)
                    | (base64Int(data[in + 3]));

            in += 4;
            // When fewer than three output slots remain, the group just decoded is kept in b but
            // not written here; the two tail checks below copy its leading one or two bytes. With
            // eight characters and one '=', the first group fills bytes 0..2, the second group
            // breaks here at oi 3, and the tail writes bytes 3 and 4.
            if (oi >= (out.length - 2))
            {
                break;
            }
            out[oi++] = (byte)((b >> 16) & 0xFF);
            out[oi++] = (byte)((b >> 8) & 0xFF);
            out[oi++] = (byte)(b & 0xFF);
        }
        if (oi < out.length)
        {
            out[oi++] = (byte)((b >> 16) & 0xFF);
        }
        if (oi < out.length)
        {
            out[oi++] = (byte)((b >> 8) & 0xFF);
        }

        return out;
    }

    /***
     * Converts a byte array into Base64 code.
     */
    static String bytesToBase64(byte[] data)
    {
        int oi = 0;
        int ii = 0;
        char[] out;

        // Rounds the byte count up to whole three-byte groups of four characters each, so 4 bytes
        // give 8 characters.
        int count = ((data.length + 3 - 1) / 3) * 4;

        out = new char[count];
        int b = 0;
        // The limit of length - 2 lets the loop take only complete triples. For 4 bytes it runs
        // once (ii 0 < 2) and leaves one byte for the tail.
        int limit = (data.length - 2);

        while (ii < limit)
        {
            b = ((data[ii + 0] & 0xFF) << 16)
                    | ((data[ii + 1] & 0xFF) << 8)
                    | (data[ii + 2] & 0xFF);
            ii += 3;
            out[oi++] = base64Char((b >> 18) & 63);
            out[oi++] = base64Char((b >> 12) & 63);
            out[oi++] = base64Char((b >> 6) & 63);
            out[oi++] = base64Char(b & 63);
        }
        // Two bytes left: their 16 bits fill three characters, the third with two zero bits, then
        // one '=' follows.
        if (ii < data.length - 1)
        {
            b = ((data[ii + 0] & 0xFF) << 16) | ((data[ii + 1] & 0xFF) << 8);
            out[oi++] = base64Char((b >> 18) & 63);
            out[oi++] = base64Char((b >> 12) & 63);
            out[oi++] = base64Char((b >> 6) & 63);
            out[oi++] = '=';
        }
        else if (ii < data.length)
        {
            // One byte left: its 8 bits fill two characters, the second with four zero bits, then
            // "==" follows.
            b = ((data[ii + 0] & 0xFF) << 16);
            out[oi++] = base64Char((b >> 18) & 63);
            out[oi++] = base64Char((b >> 12) & 63);
            out[oi++] = '=';
            out[oi++] = '=';
        }
        // Each branch writes four characters at a time, so oi ends equal to count. An empty array
        // gives an empty string.
        return new String(out, 0, oi);
    }

    /**
     * Packs the properties into a byte array containing (key = value)
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static byte[] pack(Properties data)
    {
        // Null and empty input both return an empty array, without the leading line feed and
        // trailing NUL.
        if (data == null)
        {
            return new byte[] {};
        }
        else if (data.isEmpty())
        {
            return new byte[] {};
        }

        int i, j;
        String key, val;
        char c;

        // Two framing bytes, then for each entry its key and value lengths plus two for '=' and
        // the line feed. For example, {a=1, bb=22} sizes to 2 + (1+1+2) + (2+2+2) = 12 bytes,
        // matching "\na=1\nbb=22\n" plus NUL.
        int count = 2; // XXX: 1st = 1LF, last = 1 Null
        for (Iterator<String> itr = data.stringPropertyNames().iterator(); itr
                .hasNext();)
        {
            key = itr.next();
            val = data.getProperty(key);
            count += key.length();
            count += val.length();
            count += 2;
        }
        byte[] b = new byte[count];

        j = 0;
        b[j++] = (byte)'\n'; // 1st item

        // Copying into a TreeMap writes entries in ascending key order, so equal properties pack
        // to the same byte sequence whatever the Hashtable iteration order.
        SortedMap<String, String> map = new TreeMap<String, String>((Map) data);

        for (Iterator<Map.Entry<String, String>> itr = map.entrySet().iterator(); itr
                .hasNext();)
        {
            Map.Entry<String, String> cursor = itr.next();

            // Key:
            key = (String)cursor.getKey();
            for (i = 0; i < key.length(); i++)
            {
                c = key.charAt(i);
                // Each char is cast to a byte, keeping only its low eight bits; the size count
                // above assumes this one-byte-per-char layout.
                b[j++] = (byte)c;
            }

            // Value:
            b[j++] = (byte)'=';
            val = (String)cursor.getValue();
            for (i = 0; i < val.length(); i++)
            {
                c = val.charAt(i);
                b[j++] = (byte)c;
            }
            b[j++] = (byte)'\n';
        }

        b[j++] = (byte)0; // XXX: last item

        return (b);
    }

    /**
     * Get the algorithm specified in the given license file
     */
    static String getSigningAlgorithm(String algorithmName)
    {
        // Compares algorithmName case-insensitively with column 0 of each ALGORITHMS row and
        // returns column 3 of the first match; with no match it returns SHA1withDSA.
        for (int i = 0; i < LicenseConstants.ALGORITHMS.length; ++i)
        {
            if (algorithmName.equalsIgnoreCase(LicenseConstants.ALGORITHMS[i][0]))
            {
                return LicenseConstants.ALGORITHMS[i][3];
            }
        }

        return "SHA1withDSA";
    }

    /**
     * Splits a string using a separator
     */
    static List<String> split(String sep, String txt)
    {
        // A void separator or text gives an empty list. Pieces are trimmed, and a separator at the
        // current start adds nothing, so leading or doubled separators are dropped: split(",",
        // "a,,b,") gives [a, b]. A piece made only of spaces still adds an empty string.
        List<String> list = new ArrayList<String>();
        if (Utils.isVoid(sep) || Utils.isVoid(txt))
        {
            return list;
        }
        // indexOf treats the separator literally, not as a regular expression, which is why
        // parseIp can pass "." here.
        int i = txt.indexOf(sep);
        while (i >= 0)
        {
            if (i > 0)
            {
                list.add(txt.substring(0, i).trim());
            }

            txt = txt.substring(i + sep.length());
            i = txt.indexOf(sep);
        }

        if (txt.length() > 0)
        {
            list.add(txt.trim());
        }

        return list;
    }

    /** Is a positive Integer */
    static boolean isInt(String txt)
    {
        return match(REGEXP_INT, txt);
    }

    /** Is a single IP address */
    static boolean isIpAddress(String txt)
    {
        return match(REGEXP_IP, txt);
    }

    /** Is an IP range */
    static boolean isIpRange(String txt)
    {
        return match(REGEXP_IP_RANGE, txt);
    }

    /** Is an IP list */
    static boolean isIpList(String txt)
    {
        return match(REGEXP_IP_LIST, txt);
    }

    /** Is the asterisk (any) */
    static boolean isIpAny(String txt)
    {
        return ANY_ADDRESS.equals(txt);
    }

    /**
     * Parse a IPv4 string: &lt;ip&gt;-&lt;last&gt;
     * 
     * @return the filter containing:
     *         b0.b1.b2.b3 0 1 2 3 4
     */
    static byte[] parseIp(String txt)
    {
        // Returns an empty array for void text, for a first part that does not split into exactly
        // four dot-separated pieces, or for any piece that is not an integer.
        if (Utils.isVoid(txt))
        {
            return new byte[] {};
        }
        String ip = null;
        String last = null;

        String sep = "-";
        // Only the first two hyphen-separated pieces are used; anything after a second hyphen is
        // ignored.
        List<String> list = split(sep, txt);
        ip = (String)list.get(0);
        if (list.size() > 1)
        {
            last = (String)list.get(1);
        }

        list = split(".", ip);
        String[] array = list.toArray(new String[list.size()]);
        if (array.length != 4)
        {
            return new byte[] {};
        }

        byte[] filter = new byte[5];
        try
        {
            // Masking with 0xFF keeps the low byte, so numbers above 255 wrap instead of failing:
            // 256 is stored as 0, and values from 128 up read back negative as signed bytes.
            filter[0] = (byte)(Integer.parseInt(array[0]) & 0xFF);
            filter[1] = (byte)(Integer.parseInt(array[1]) & 0xFF);
            filter[2] = (byte)(Integer.parseInt(array[2]) & 0xFF);
            filter[3] = (byte)(Integer.parseInt(array[3]) & 0xFF);
        }
        catch (Exception ex)
        {
            return new byte[] {};
        }

        try
        {
            // Without a hyphen part, last is null and parseInt throws NumberFormatException, so
            // filter[4] copies the fourth octet. An address ending in 5 gives 5 there, while a
            // "-20" suffix gives 20.
            filter[4] = (byte)(Integer.parseInt(last) & 0xFF);
        }
        catch (Exception ex)
        {
            filter[4] = filter[3];
        }

        return filter;
    }

    /** Match the regular expression */
    private static boolean match(String regexp, String input)
    {
        return RegexpUtil.matchRegexp(regexp, input, 0);
    }

    /** Is that document signed? */
    static boolean isSigned(Document doc)
    {
        boolean signed = false;
        if (doc != null)
        {
            NodeList list = doc.getElementsByTagName("ef:oem-signature");

            // Counts as signed only when exactly one ef:oem-signature element exists anywhere in
            // the document. Zero or several signatures, or a null document, all count as unsigned.
            signed = (list.getLength() == 1);
        }

        return signed;
    }

    /** Get the OEMSignature used to sign that document */
    static OEMSignature getOEMSignature(Document doc)
    {
        OEMSignature oem = null;
        if (isSigned(doc))
        {
            NodeList list = doc.getElementsByTagName("ef:oem-signature");

            // isSigned has already ensured a single match, so item 0 is the signature element.
            oem = new OEMSignature((Element)list.item(0));
        }

        return (oem);
    }

    /**
     * Composes "ID@vendor"
     */
    static String getLicenseId(LicensedComponent lc)
    {
        if (lc == null)
        {
            throw new IllegalArgumentException("Invalid NULL LicensedComponent");
        }

        // The text after '@' is a fixed literal; it is not read from the component.
        return lc.getId() + "@" + "NICE";
    }

    /**
     * Gets a DOM document representing the status of the licenses.
     */
    static Document getStatus(LicenseChecker licenseChecker,
            LicenseTable licenses, TokenAllocationTable allocations, HostsTokenAllocationTable hostAllocations, int maxReclaims)
    {
        // None of the arguments can be null
        if (licenses == null || allocations == null || hostAllocations == null)
        {
            throw new IllegalArgumentException(
                    "LicenseTable and/or TokenAllocationTable or HostTokensAllocationTable is null!");
        }

        // License hosts
        String[] hosts = hostAllocations.hosts();

        // The parser comes from the Utils.locate lookup. Every element below is created in the
        // same namespace with ef:-prefixed names.
        DocParser docParser = Utils.locate(DocParser.class);

        Document doc = docParser.newDocument();
        Element rootEle = doc.createElementNS(
                "http://www.raldanor.com/2000/RaldaNor", EF_LICENSE_STATUS);

        Element licenselist = doc.createElementNS(
                "http://www.raldanor.com/2000/RaldaNor", EF_LICENSE_LIST);
        // The root and an empty license list are attached before the null check. A null license
        // array therefore still yields a well-formed status document, though without statistics.
        doc.appendChild(rootEle);
        rootEle.appendChild(licenselist);

        License[] all = licenses.toArray();
        if (all == null)
        {
            return doc;
        }
        // For each license verifies if the Id is present 
        Map<String, List<SessionDetails>> licenseSessionMap = allocations.getLicenseSessionMap();
        for (License license : all)
        {
            // A license that fails check, or any LicenseException thrown while its elements are
            // built, is logged and left out; the loop continues with the next license.
            try
            {
                // Checks the license
                licenseChecker.check(license);

                // Creates the license element
                Element ele = createLicenseElement(doc, license);

                // Gets the number of tokens sold
                int totaTokens = licenseChecker.tokens(license.id());

                // The <units> text holds the total tokens sold from licenseChecker.tokens, and its
                // max attribute comes from the license's own units value.
                Element element = createUnitsElement(doc, license, totaTokens);
                ele.appendChild(element);

                element = doc.createElementNS(
                        "http://www.raldanor.com/2000/RaldaNor", EF_OWNER_LIST);
                
                // Each session holding this license id becomes an <owner>; a license with no
                // sessions gets an empty <owner-list>.
                List<SessionDetails> list = licenseSessionMap.get(license.id());
                if (list != null)
                {
                	for (SessionDetails session : list)
                	{
                		Element keyElement = createOwnerElement(doc, license.id(), session);
                		if (keyElement != null)
                		{
                			element.appendChild(keyElement);
                		}
                	}
                }
                // Number of tokens already allocated
                int usedTokens = allocations.tokens(license.id());
                
                // Creates the <owner> elements for hosts if allowed by the license
                if (license.licenseHosts())
                {
                    // Host owners are added only while tokens remain. usedTokens starts at the
                    // sessions' allocation and grows by units-per-host for each host added. With a
                    // total of 10, 6 used and 2 per host, hosts are added at 6 and 8, then the
                    // loop stops at 10.
                    for (int i = 0; i <hosts.length && usedTokens < totaTokens; i++, usedTokens+=license.getUnitsPerHostInt())
                    {
                    	element.appendChild(createOwnerElement(doc, hosts[i], null, "host", license.getUnitsPerHostInt(), null));
                    }
                }

                // The license element joins the list only after all its children are built, so a
                // failure partway through leaves no partial entry.
                ele.appendChild(element);
                licenselist.appendChild(ele);
            }
            catch (LicenseException lex)
            {
                itsLog.warn(String.format(
                        "Exception checking licenses, %s: %s", lex.getClass()
                                .getName(), lex.getMessage()));
            }
        }

        appendLicenseStatistics(rootEle, maxReclaims);

        return doc;
    }

    /**
     * Append <license-statistics> to the specified element
     */
    static void appendLicenseStatistics(Element rootEle, int maxReclaims)
    {
        if (maxReclaims <= 0)
        {
            // No statistics to emit.
            return;
        }

        Document doc = rootEle.getOwnerDocument();

        Element licenseStatisticsEle = doc.createElementNS(
                "http://www.raldanor.com/2000/RaldaNor", EF_LICENSE_STATISTICS);
        rootEle.appendChild(licenseStatisticsEle);

        Element reclaimsEle = doc.createElementNS(
                "http://www.raldanor.com/2000/RaldaNor", EF_RECLAIMS);
        // Produces <license-statistics><reclaims max="N"/></license-statistics> as the root's last
        // child.
        reclaimsEle.setAttribute("max", "" + maxReclaims);
        licenseStatisticsEle.appendChild(reclaimsEle);
    }

    /**
     * Creates the <license> element
     */
    static Element createLicenseElement(Document doc, License license)
    {
        // XXX: document is mandatory!
        if (doc == null)
        {
            throw new IllegalArgumentException("Document cannot be null");
        }

        Element license2 = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_LICENSE);

        // A null license yields a bare <license> element with no attributes.
        if (license != null)
        {
            license2.setAttribute("product", license.getLicenseGroup().getProduct());

            license2.setAttribute("type", license.getType());
            license2.setAttribute("component", license.getComponent());
            license2.setAttribute("vendor", license.getVendor());
            license2.setAttribute("expiration", getExpirationFrom(license));

            // Format versions are compared as plain strings, so "2.0", "2.1" and "3.0" all add the
            // three attributes that need version 2.0 or higher.
            if ("2.0".compareTo(license.getLicenseGroup().getFormat()) <= 0)
            {
                // XXX: the following attributes are available in license
                // version 2.0 or higher

                // Units per user
                license2.setAttribute("units-per-user", license.getUnitsPerUser());
                // License hosts
                license2.setAttribute("license-hosts", license.getLicenseHosts());
                // Hosts preemption
                license2.setAttribute("hosts-preemption", license.getHostsPreemption());
            }

            // Node and IP address lock
            license2.setAttribute("ip", license.getIp());

            // Look for a "License to <licensee>" tag
            license2.setAttribute("licensee", license.getLicensee());
        }

        return license2;
    }

    private static String getExpirationFrom(License license)
    {
        String expiration;

        // Prefers the parsed expiration date, formatted as year-month-day. If getExpirationDate
        // throws, the error is logged and the raw expiration string is used instead.
        try
        {
            expiration = DAY_DATE_FORMAT.format(license.getExpirationDate());
        }
        catch (LicenseException exc)
        {
            getLog().error(String.format("Error retrieving the expiration date for license (%s): %s",
                    license, exc.getMessage()));
            expiration = license.getExpiration();
        }

        return expiration;
    }

    /**
     * Creates the <units> child element
     */
    static Element createUnitsElement(Document doc, License license, int used)
    {
        if (doc == null || license == null)
        {
            throw new IllegalArgumentException(
                    "Neither Document nor License cannot be null");
        }

        Element elem = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_UNITS);

        // The limit goes into the max attribute and the passed count becomes the text, for example
        // <units max="10">4</units>.
        elem.setAttribute("max", license.getUnits());

        Node text = doc.createTextNode(Integer.toString(used));
        elem.appendChild(text);

        return elem;
    }

    /**
     * Creates the <owner> element
     */
    static Element createOwnerElement(Document doc, String licenseId, SessionDetails session)
    {
        // The session's token map must hold an Integer for licenseId; a missing entry makes
        // intValue on the null cast throw NullPointerException.
        return createOwnerElement(doc, 
        		session.getUsername(), 
        		session.getLoginName(), 
        		session.getType(),
        		((Integer) session.getLicenseTokens().get(licenseId)).intValue(), 
        		session.getServer());
    }

    
    /**
     * Creates the <owner> element
     */
    static Element createOwnerElement(Document doc, String name, String loginName, String type, int tokens, String server)
    {
        // XXX: document is mandatory!
        if (doc == null)
        {
            throw new IllegalArgumentException("Document cannot be null");
        }
        
        // name or token or server
        Element elem = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_OWNER);
        // Name, login name and type are passed to setAttribute as given; only the server attribute
        // is skipped when its value is void.
        elem.setAttribute(EF_OWNER_NAME, name);
        elem.setAttribute(EF_OWNER_LOGIN_NAME, loginName);
        elem.setAttribute(EF_OWNER_TYPE, type);
        elem.setAttribute(EF_OWNER_UNITS, Integer.toString(tokens));
        if (!Utils.isVoid(server))
        {
            elem.setAttribute(EF_OWNER_SERVER, server);
        }

        return elem;
    }

    /**
     * Converts an InetAddress array into a string representation.
     */
    static String toString(InetAddress[] addrs)
    {
        // A null or empty array gives "[]". Otherwise each address is wrapped in parentheses with
        // no separator between entries, and a null entry shows as "()".
        if ((addrs == null) || (addrs.length == 0))
        {
            return "[]";
        }

        StringBuilder sb = new StringBuilder();
        sb.append('[');

        for (InetAddress addr : addrs)
        {

            sb.append('(');

            if (addr != null)
            {
                sb.append(addr.getHostAddress() + ", ");

                // InetAddress.getHostName may perform a reverse name lookup, so this call can
                // block.
                sb.append(addr.getHostName());
            }

            sb.append(')');
        }

        sb.append(']');

        return sb.toString();
    }

    /**
     * Returns system SourceFactory.
     * 
     * @return the system SourceFactory if any; otherwise a new
     *         DefaultSourceFactory.
     * @see DefaultSourceFactory
     */
    static SourceFactory getSourceFactory()
    {
        SourceFactory sourceFactory = Utils.locate(SourceFactory.class);
        // When the lookup finds no SourceFactory, a new DefaultSourceFactory is created on each
        // call and is not stored.
        if (sourceFactory == null)
        {
            sourceFactory = new DefaultSourceFactory();
        }

        return sourceFactory;
    }

    /**
     * Returns the owner type for the specified session;
     *  
     * @param session
     * @return the session type.
     */
    static String getOwnerType(HttpSession session)
    {
    	// Only SystemHttpSession instances count as system; any other session, including null,
    	// maps to user.
    	if (session instanceof SystemHttpSession)
    	{
    		return EF_OWNER_TYPE_SYSTEM;
    	}
    	else
    	{
    		return EF_OWNER_TYPE_USER;
    	}
    }
    
    /**
     * Looks up a logger keyed by LicenseUtil's class on each call, separate from itsLog, which is
     * registered under LicenseChecker's name.
     */
    private static Log getLog()
    {
        return LogFactory.getLog(LicenseUtil.class);
    }
    
	static void resetForTest()
	{
		// Clearing the cache makes the next edition check reload the default license file.
		defaultLicenseFile = null;
	}
}

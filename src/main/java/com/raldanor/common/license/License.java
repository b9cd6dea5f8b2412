package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Software License Guts - business logic and validation
 *
 */
public class License {

    /**
     * props container
     */
    private final Properties licenseProps;

    // License id
    private String id = null;

    /**
     * Expiration date. Just a simple cache
     */
    private Date expirationDate = null;

    /**
     * Units Just a simple cache
     */
    private int unitsInt = -1;

    /**
     * units-per-user
     */
    private int unitsPerUser = Integer.parseInt("1");

    /**
     * license-hosts
     */
    private boolean licenseHosts = Boolean.valueOf("false");

    /**
     * hosts-preemption
     */
    private boolean hostsPreemption = Boolean.valueOf("true");

    /**
     * Enabled components. Lazily initialized.
     */
    private Set<String> enabledComponents = null;

    /**
     * *
     * Constructor also keeping the originating license group and file
     */
    protected License(Properties props, LicenseGroup licgroup, LicenseFile licFile)
            throws InvalidLicenseException, InvalidLicenseAttributeException {
        // Delegation validates every attribute first. Group and file are set only if that
        // succeeds.
        this(props);

        // this is only an hack to get back the group that was originating a
        // license
        this.licenseGroup = licgroup;

        // same as above
        this.licenseFile = licFile;
    }

    /**
     * *
     * Constructor with actual data initialization
     *
     * @param atts
     *            properties to be used to initialize (and validate) the license
     *
     * @throws InvalidLicenseAttributeException
     * @throws InvalidLicenseException
     */
    public License(Properties atts)
            throws InvalidLicenseException, InvalidLicenseAttributeException {
        // Only keys in LICENSE_ATTRIBUTES are copied. Any other key in atts is dropped.
        licenseProps = new Properties();

        for (String key : LicenseConstants.LICENSE_ATTRIBUTES) {
            String property = atts.getProperty(key);

            try {
                // Every name in LICENSE_ATTRIBUTES needs a matching check method taking one
                // String, or construction fails with a RuntimeException. getDeclaredMethod looks
                // only at the runtime class itself, not at its superclasses.
                Method checkProperty = this.getClass().getDeclaredMethod(
                        getCheckMethod(key), String.class);

                // Static check methods are invoked the same way. Any return value, such as
                // checkVendor's, is discarded.
                checkProperty.invoke(this, new Object[] {
                        property });

                // ok, seems good
                if (property != null) {
                    // Null values are still validated but not stored, so getters return null for
                    // absent optional attributes.
                    licenseProps.setProperty(key, property);
                }
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                // Attribute errors are rethrown unwrapped so callers see the checked type. Any
                // other failure inside a check method becomes a RuntimeException.
                if (e.getTargetException() instanceof InvalidLicenseAttributeException) {
                    throw (InvalidLicenseAttributeException) e
                            .getTargetException();
                } else {
                    throw new RuntimeException((Throwable) e.getTargetException());
                }
            } catch (Exception e) {
                // Covers other reflection failures, such as IllegalAccessException.
                throw new RuntimeException(e);
            }
        }
    }

    protected String getCheckMethod(String property) {
        if (Utils.isVoid(property)) {
            // A void key maps to a fixed method name.
            return "checkAttribute";
        } else {
            // replace all '-' with '_' to have acceptable Java identifiers
            property = property.replace('-', '_');
            // Example: "units-per-user" becomes "Units_per_user", giving "checkUnits_per_user".
            char[] propChar = property.toCharArray();
            propChar[0] = Character.toUpperCase(propChar[0]);

            return CHECK_METHOD_PREFIX
                    + String.valueOf(propChar);
        }
    }

    /**
     * Throws for a void value. The key is used only to name the attribute in the message.
     */
    protected static void checkProperty(String key, String property)
            throws InvalidLicenseAttributeException {
        if (Utils.isVoid(property)) {
            throw new InvalidLicenseAttributeException(
                    "Invalid License attribute (" + key + ") "
                            + "with value (" + property + ")");
        }
    }

    protected static void checkProperty(String property)
            throws InvalidLicenseAttributeException {
        checkProperty("unknown", property);
    }

    /**
     * vendor is optional and never causes a failure.
     */
    protected static String checkVendor(String property) {
        if (Utils.isVoid(property)) {
            return "";
        } else {
            return property;
        }
    }

    protected static void checkLicensee(String property)
            throws InvalidLicenseAttributeException {
        // the license is invalid if licensee is not provided
        checkProperty("licensee", property);
    }

    protected static void checkIp(String property)
            throws InvalidLicenseAttributeException {
        // the license is invalid if ip is not provided
        checkProperty("ip", property);

        // Accepts any of the four IP forms recognized by LicenseUtil.
        if (!(LicenseUtil.isIpAny(property)
                || LicenseUtil.isIpAddress(property)
                || LicenseUtil.isIpRange(property)
                || LicenseUtil.isIpList(property))) {
            throw new InvalidLicenseAttributeException(
                    "Invalid License attribute (ip) " + "with value ("
                            + property + ")");
        }
    }

    protected static void checkComponent(String property)
            throws InvalidLicenseAttributeException {
        // the license is invalid if component is not provided
        checkProperty("component", property);
    }

    protected static void checkType(String property)
            throws InvalidLicenseAttributeException {
        // the license is invalid if type is not provided
        checkProperty("type", property);

        boolean verified = false;
        // Matches LICENSE_TYPES ignoring case and stops at the first hit.
        for (int i = 0; !verified && i < LicenseConstants.LICENSE_TYPES.length; i++) {
            if (property.equalsIgnoreCase(LicenseConstants.LICENSE_TYPES[i])) {
                verified = true;
            }
        }

        if (!verified) {
            throw new InvalidLicenseAttributeException(
                    "Invalid License attribute (type) " + "with value ("
                            + property + ")");
        }
    }

    protected static void checkUnits(String property)
            throws InvalidLicenseAttributeException {
        // the license is invalid if units is not provided
        checkProperty("units", property);

        // "unlimited" and "*" must match exactly, case included. Any other value must parse as an
        // int above 0. Parse failures are swallowed, so "0", "-3", "abc" and values beyond
        // Integer.MAX_VALUE all reach the throw.
        try {
            // make sure we allow the unlimited keyword though
            if (property.equals("unlimited")
                    || property.equals("*")
                    || Integer.parseInt(property) > 0) {
                return;
            }
        } catch (Exception e) { /* ignoring */
        }

        throw new InvalidLicenseAttributeException(
                "Invalid License attribute (units) " + "with value ("
                        + property + ")");
    }

    protected static void checkExpiration(String property)
            throws InvalidLicenseAttributeException {
        // Accepts "never", an integer (a relative number of days) or a parseable date. With no
        // void check, a null value throws NullPointerException, which is not caught here; the
        // constructor wraps it in a RuntimeException.
        try {
            // the license is invalid if expiration date cannot be parsed into
            // a valid Date object
            if (property.equalsIgnoreCase("never")
                    || LicenseUtil.isInt(property)
                    || LicenseUtil.stringToDate(property) != null) {
                return;
            }
        } catch (IllegalArgumentException e) { /* ignoring */
        }

        throw new InvalidLicenseAttributeException(
                "Invalid License attribute (expiration) " + "with value ("
                        + property + ")");
    }

    protected static void checkSignature(String property)
            throws InvalidLicenseAttributeException {
        // the license is invalid if signature is not provided
        checkProperty("signature", property);

        // further validation done outside this class
    }

    /**
     * units-per-user
     *
     * @param property
     *            value for units-per-user
     */
    protected void checkUnits_per_user(String property)
            throws InvalidLicenseAttributeException {
        // validate & store
        if (!Utils.isVoid(property)) {
            // The -1 start means an unparsable value fails the > 0 test, along with 0 and
            // negatives. An absent value keeps the default of 1.
            int upu = -1;
            try {
                upu = Integer.parseInt(property);
            } catch (NumberFormatException nfe) {
            }
            if (upu > 0) {
                this.unitsPerUser = upu;
            } else {
                throw new InvalidLicenseAttributeException(
                        "Invalid License attribute (units-per-user) "
                                + "with value (" + property + ")");
            }
        }
    }

    /**
     * license-hosts
     *
     * @param property
     *            value for license-hosts
     */
    protected void checkLicense_hosts(String property)
            throws InvalidLicenseAttributeException {
        // validate & store
        if (!Utils.isVoid(property)) {
            // Only true or false, in any case, is accepted. An absent value keeps the default
            // false.
            if ("TRUE".equalsIgnoreCase(property)
                    || "FALSE".equalsIgnoreCase(property)) {
                this.licenseHosts = Boolean.valueOf(property);
            } else {
                throw new InvalidLicenseAttributeException(
                        "Invalid License attribute (license-hosts) "
                                + "with value (" + property + ")");
            }
        }
    }

    /**
     * hosts-preemption
     *
     * @param property
     *            value for hosts-preemption
     */
    protected void checkHosts_preemption(String property)
            throws InvalidLicenseAttributeException {
        // validate & store
        if (!Utils.isVoid(property)) {
            // Only true or false, in any case, is accepted. An absent value keeps the default
            // true.
            if ("TRUE".equalsIgnoreCase(property)
                    || "FALSE".equalsIgnoreCase(property)) {
                this.hostsPreemption = Boolean.valueOf(property);
            } else {
                throw new InvalidLicenseAttributeException(
                        "Invalid License attribute (hosts-preemption) "
                                + "with value (" + property + ")");
            }
        }
    }

    /**
     * Enabled components
     *
     * @param property
     *            value for enabled components
     * @return String representation of the enable-components property
     */
    protected static String checkEnabled_components(String property) {
        // No validation; any value, including null, is accepted.
        return property;
    }

    /**
     * *
     * Get the content of the named license attribute
     *
     * @param attributeName
     *            the name of the attribute we're interested in
     * @return the licensed values. An Exception is thrown if the attribute
     *         name is not defined.
     * @throws InvalidLicenseAttributeException
     */
    protected String get(String attributeName)
            throws InvalidLicenseAttributeException {
        // An unknown name throws, while a known but absent attribute returns null.
        boolean valid = false;

        // first of all, check that the attribute is among the valid ones
        for (int i = 0; !valid && i < LicenseConstants.LICENSE_ATTRIBUTES.length; i++) {
            if (LicenseConstants.LICENSE_ATTRIBUTES[i].equals(attributeName)) {
                valid = true;
            }
        }

        if (valid) {
            return licenseProps.getProperty(attributeName);
        } else {
            throw new InvalidLicenseAttributeException(attributeName);
        }
    }

    protected String getComponent() {
        return licenseProps.getProperty("component");
    }

    protected String getVendor() {
        return licenseProps.getProperty("vendor");
    }

    // note: this method might contain the value 'unlimited'
    protected String getUnits() {
        return licenseProps.getProperty("units");
    }

    protected int getUnitsInt() {
        // -1 marks "not computed yet", and the result is cached after the first call. "unlimited"
        // and "*" map to Integer.MAX_VALUE. checkUnits guarantees units was stored.
        if (unitsInt < 0) {
            String units = getUnits();

            if (units.equals("unlimited")
                    || units.equals("*")) {
                unitsInt = Integer.MAX_VALUE;
            } else {
                unitsInt = Integer.parseInt(units);
            }
        }

        return unitsInt;
    }

    protected String getUnitsPerUser() {
        return licenseProps.getProperty("units-per-user");
    }

    protected int getUnitsPerUserInt() {
        return unitsPerUser;
    }

    protected String getLicenseHosts() {
        return licenseProps.getProperty("license-hosts");
    }

    protected boolean licenseHosts() {
        return licenseHosts;
    }

    // 0 means 'No' because we want quick boolean evaluation
    // if there are '1' units per host
    protected int getUnitsPerHostInt() {
        // 1 when hosts are licensed, otherwise 0.
        return licenseHosts ? 1 : 0;
    }

    protected String getHostsPreemption() {
        return licenseProps.getProperty("hosts-preemption");
    }

    protected boolean hostsPreemption() {
        return hostsPreemption;
    }

    // note: this method might contain the value 'never'
    protected String getExpiration() {
        return licenseProps.getProperty("expiration");
    }

    /**
     * Used by the Checker and the License Utils to determine whether a license
     * is expired or not
     *
     * @return the expiration date
     *
     * @throws InvalidLicenseException
     * @throws SystemValidationException
     */
    protected Date getExpirationDate() throws InvalidLicenseException, SystemValidationException {
        if (expirationDate == null) {
            // there's no date object, construct a new one
            String expiration = getExpiration();

            // Calendar.getInstance starts from the current time, so seconds and milliseconds come
            // from now. Only the fields set here are fixed.
            if (expiration.equalsIgnoreCase("never")) {
                // at the end of the universe; month is 0-based in Dates
                Calendar calendar = Calendar.getInstance();
                calendar.set(10000, 11, 31, 12, 59);
                expirationDate = calendar.getTime();
            } else if (LicenseUtil.isInt(getExpiration())) {
                // '@expiration@' in the license file contains a number: relative expiration date

                if(!getType().equals("AWS")) {
                    // Relative days are allowed only for the type "AWS", matched case-sensitively,
                    // unlike checkType. Example: "30" means stack creation time plus 30 days.
                    throw new InvalidLicenseException(String.format(
                            "Invalid expiration date (%s) for (%s) license type",
                            getExpiration(),
                            getType()
                    ));
                }

                // - get the timestamp of the stack creation from CloudFormation
                // - add the number of days (in millisecond) to the creation time

                expirationDate = new Date(
                    AWSUtils.getStackCreationTime().getTime() + TimeUnit.DAYS.toMillis(Long.parseLong(getExpiration()))
                );
            } else {
                // An unparsable date falls back to a date in the distant past, so the license is
                // treated as expired.
                try {
                    // absolute expiration date in the (@expiration@) yyyy-MM-dd
                    // format
                    expirationDate = LicenseUtil.stringToDate(expiration);
                } catch (IllegalArgumentException e) {
                    // bad date format by default the license is invalid by
                    // setting
                    // the date to the beginning of time; the opposite to the
                    // case in which (@expiration@) is 'never'
                    Calendar calendar = Calendar.getInstance();
                    // Month is 0-based, so this is 1 February of year 1 at 01:01.
                    calendar.set(1, 1, 1, 1, 1);
                    expirationDate = calendar.getTime();
                }
            }
        }

        return expirationDate;
    }

    protected String getIp() {
        return licenseProps.getProperty("ip");
    }

    protected String[] getIpArray() {
        // Splits the comma-separated ip value into one entry per address form.
        List<String> ips = LicenseUtil.split(",", getIp());

        return ips.toArray(new String[ips.size()]);
    }

    protected String getLicensee() {
        return licenseProps.getProperty("licensee");
    }

    protected String getType() {
        return licenseProps.getProperty("type");
    }

    /**
     * Returns the set of enabled components for this license.
     * Lazily initialized, after it the components set is
     * cached and returned when accessed.
     *
     * @return the enabled components for this license
     */
    protected synchronized Set<String> getEnabledComponents() {
        // Synchronized so the set is built once. Callers share the cached instance. Example: "a,
        // b" gives {"a", "b"}.
        if (enabledComponents == null) {
	        enabledComponents = new HashSet<String>();
	        
	        String idString = licenseProps.getProperty("enabled-components");
	        if (!Utils.isVoid(idString)) {
	            String[] idArray = idString.split(",");
	            
	            for(String id: idArray) {
	                enabledComponents.add(id.trim());
	            }
	        }
        }

        return enabledComponents;
    }

    protected Properties getProperties() {
        // Callers get a copy, so they cannot change the stored attributes.
        return (Properties) licenseProps.clone();
    }

    protected String id() {
        // Cached after the first call. Example: component "X" with vendor "Y" gives "X@Y", the
        // same form as oemSignature2id.
        if (Utils.isVoid(id)) {
            // no vendor: use the default license id
            if (!Utils.isVoid(getVendor())) {
                id = getComponent() + "@"
                        + getVendor();
            } else {
                id = DEFAULT_EF_LICENSE_ID;
            }
        }

        return id;
    }

    private LicenseGroup licenseGroup;

    protected LicenseGroup getLicenseGroup() {
        return licenseGroup;
    }

    private LicenseFile licenseFile;

    protected LicenseFile getLicenseFile() {
        return licenseFile;
    }

    /**
     * (Bad) Helper method to convert a (valid) OEMSignature object into a
     * license id For internal use only, please see the getter on OEMSignature
     * Builder
     *
     * @param signature
     *            the OEMSignature object to be parsed
     * @return the resulting id for the license
     */
    protected static String oemSignature2id(OEMSignature signature) {
        if (signature == null) {
            throw new IllegalArgumentException(
                    "Invalid NULL OEMSignature object");
        }

        return signature.component() + "@"
                + signature.vendor();
    }

    /**
     * Side attributes per instance. They are kept apart from the license properties and left out
     * of toString.
     */
    private final HashMap<String, Object> attributes = new HashMap<String, Object>();

    @Override
    public String toString() {
        // Absent attributes print as "(null)".
        StringBuilder licString = new StringBuilder("License id (" + id() + ")");
        for (String attr : LicenseConstants.LICENSE_ATTRIBUTES) {
            licString.append(" - " + attr + "(" + licenseProps.getProperty(attr)
                    + ")");
        }

        return licString.toString();
    }

    protected void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    protected Object getAttribute(String key) {
        return attributes.get(key);
    }

    protected Object removeAttribute(String key) {
        return attributes.remove(key);
    }

    public static final String DEFAULT_EF_LICENSE_ID = "EF Base@NICE";

    protected static final String CHECK_METHOD_PREFIX = "check";
}

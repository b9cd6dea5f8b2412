/*
 * Decides whether an HTTP request may proceed under the installed licenses, allocates license
 * tokens to user sessions and to grid hosts, and rewrites host entries in grid job responses.
 * getToken and checkToken first run two passes over the licensed components. They then try either
 * the OEM license matching a signed document's signature or the full base license, and merge any
 * failures of both paths into one exception. License checks (signature, IP, expiry, product and
 * release) are skipped for 12 hours after one passes on the same License object, and document
 * validation verdicts are cached per path in a static map until the file changes. Token counts
 * combine the session allocation table with a host table whose tokens may be preemptible.
 * checkResult runs after a job submit and relies on the license that the token calls recorded in
 * the request.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.common.utils.xml.XMLUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class that checks the validity of the license and token.
 */
public class LicenseChecker {
    /** Timeout time in millis (12h) */
    public static final long LICENSE_CHECK_TIMEOUT = 1000 * 60 * 60 * 12;
    /**
     * Key of a License attribute holding the time a check started on that License; check() removes
     * it again when the check fails, so only passing checks suppress later rechecks.
     */
    private static final String LICENSE_CHECK_TIME = "LICENSE_CHECK_TIME";
    /**
     * Session token allocations per license, supplied by the caller; the host table on the next
     * line is created by this checker and holds the tokens taken by grid hosts named in job
     * responses.
     */
    private final TokenAllocationTable tokenAllocationTable;
    private final HostsTokenAllocationTable hostsTokenAllocationTable;
    /**
     * Highest count of unlicensed hosts seen so far by checkMaxReclaims; it only grows and is
     * passed to the status document.
     */
    private int maxNrUnlicensedHosts = 0;
    private final LicenseTable licenseTable;
    private final LicenseValidator licenseValidator;
    private final LicensedComponentTable licensedComponentTable;
    /**
     * When the file exists, hosts absent from it are dropped from responses and the host token
     * table is trimmed to its list.
     */
    private HostlistFile hostlistFile = null;
    /**
     * Validation verdicts for document files keyed by path; static, so every instance of this
     * class shares them, and nothing in this class removes an entry.
     */
    private static Map<String, SourceValidation> docSourcesCache = new HashMap<String, SourceValidation>();

    /**
     * Ranks product editions by the suffix ending the product name; checkVersion refuses a license
     * whose edition ranks below the running product's edition.
     */
    private static final Map<String, Integer> PRODUCT_ORDER = new HashMap<String, Integer>(
            3);

    static {
        // Keys start with a space, so only a separate trailing word matches: a name ending " PRO"
        // matches, one ending "XPRO" does not.
        PRODUCT_ORDER.put(" ENT", 100);
        PRODUCT_ORDER.put(" PRO", 50);
        PRODUCT_ORDER.put(" ELEMENTS", 30);
        PRODUCT_ORDER.put(" STD", 0);
    }

    /**
     * Builds the Source objects that later tell whether a validated document file has changed.
     */
    private final SourceFactory sourceFactory;

    /**
     * Constructs a LicenseChecker with the passed LicenseTable,
     * TokenAllocationTable, LicenseValidator, LicensedConentTable.
     * 
     * @param licenseTable the LicenseTable with all the licenses
     * @param tat the TokenAllocationTable
     * @param licenseValidator the LicenseValidator
     * @param licensedComponentTable the LicensedComponentTable
     */
    public LicenseChecker(LicenseTable licenseTable,
                          TokenAllocationTable tat,
                          LicenseValidator licenseValidator,
                          LicensedComponentTable licensedComponentTable) {
        this.licenseTable = licenseTable;
        tokenAllocationTable = tat;
        this.licenseValidator = licenseValidator;
        this.licensedComponentTable = licensedComponentTable;
        // Unlike the other tables, the host token table is created here rather than supplied by
        // the caller.
        hostsTokenAllocationTable = new HostsTokenAllocationTable();
        setHostlistFile(new HostlistFile());
        // Obtained once per checker and used only for the document validation cache.
        sourceFactory = LicenseUtil.getSourceFactory();
    }

    /**
     * The logger is looked up on each call rather than held in a field.
     */
    private static Log getLog() {
        return LogFactory.getLog(LicenseChecker.class);
    }

    /**
     * Executes initialization check of LicenseChecker.
     */
    protected void initChecks() {
        // Hold or release the base RaldaNor license depending on the
        // license format
        getEfComponentsTokens();
    }

    /**
     * Get EF Base license token in case of basic format licenses (1.0 - 1.1).
     */
    private void getEfComponentsTokens() {
        String licenseFormat;
        try {
            // The format of the base license's group decides whether the shared system session
            // should hold base tokens; a missing base license is treated as format "2.0" and goes
            // to the release branch.
            licenseFormat = licenseTable.get("EF Base@NICE").getLicenseGroup()
                    .getFormat();
        } catch (NoSuchLicenseException e) {
            licenseFormat = "2.0";
        }

        // Old formats 1.0 and 1.1 make the system session take 10 base tokens; the hasToken test
        // keeps repeated initChecks calls from taking them a second time.
        if (("1.0".equals(licenseFormat) || "1.1".equals(licenseFormat))
                && !tokenAllocationTable.hasToken(
                        SystemHttpSession.sharedInstance(), "EF Base@NICE")) {
            /* Hold the Base RaldaNor license for old format licenses */
            tokenAllocationTable.getTokens(SystemHttpSession.sharedInstance(),
                    "EF Base@NICE", 10);
        } else {
            // The format is compared as a string, not a number: "2.0" and "2.1" pass, "1.1" does
            // not. Releasing the system session frees every token it holds, not only the base
            // ones.
            if (("2.0".compareTo(licenseFormat) <= 0)
                    && tokenAllocationTable.hasToken(
                            SystemHttpSession.sharedInstance(), "EF Base@NICE")) {
                /* Release the Base RaldaNor license for new format licenses */
                tokenAllocationTable.releaseSession(SystemHttpSession
                        .sharedInstance());
            }
        }
    }

    /**
     * Return number of tokens in use for the passed license id, host tokens
     * counted up to the license units.
     * 
     * @param licenseId
     * @return Return number of tokens in use
     */
    int tokens(String licenseId) {
        try {
            License license = licenseTable.get(licenseId);
            int sessionTokens = tokenAllocationTable.tokens(licenseId);
            // Units left after session tokens; host tokens are counted only up to this. Example:
            // units 10, sessions 7, hosts 5 gives 7 + min(3, 5) = 10.
            int extraTokens = license.getUnitsInt() - sessionTokens;

            return sessionTokens
                    + Math.min(extraTokens, hostTokens(license));
        } catch (NoSuchLicenseException e) {
            // An unknown license id counts as zero tokens in use.
            return 0;
        }
    }

    /**
     * Return number of used tokens for the passed license id.
     * 
     * @param licenseId
     * @return Return number of used tokens
     */
    int actualTokens(String licenseId) {
        try {
            // Unlike tokens(), host tokens are added in full, so the sum can exceed the units:
            // sessions 7 and hosts 5 give 12 against 10 units. manageHostElement compares this sum
            // with the units to decide whether a host keeps its token.
            return tokenAllocationTable.tokens(licenseId)
                    + hostTokens(licenseTable.get(licenseId));
        } catch (NoSuchLicenseException e) {
            return 0;
        }
    }

    /**
     * Return number of available tokens for the passed license.
     * 
     * @param license
     * @return Return number of available tokens
     */
    int availableTokens(License license) {
        // Uses the capped count from tokens(): units 10, sessions 7 and hosts 2 give 10 - 9 = 1
        // free token.
        return license.getUnitsInt() - tokens(license.id());
    }

    /**
     * Check that license is valid. Check the following: <BR>
     * - signature <BR>
     * - ip address <BR>
     * - expiration date <BR>
     * - major release.
     * 
     * @param license
     * @throws LicenseValidationException
     * @throws InvalidLicenseIpException
     * @throws ExpiredLicenseException
     * @throws InvalidLicenseVersionException
     * @throws InvalidLicenseException
     * @throws SystemValidationException
     */
    void check(License license) throws LicenseValidationException, InvalidLicenseIpException, 
        ExpiredLicenseException, InvalidLicenseVersionException, InvalidLicenseException, SystemValidationException {
        // Runs the static check with this checker's own validator for the signature step.
        check(license, licenseValidator);
    }

    /**
     * Check that license is valid. Check the following: <BR>
     * - signature <BR>
     * - ip address <BR>
     * - expiration date <BR>
     * - major release.
     *
     * @param license
     * @param validator
     * @throws LicenseValidationException
     * @throws InvalidLicenseIpException
     * @throws ExpiredLicenseException
     * @throws InvalidLicenseVersionException
     * @throws InvalidLicenseException
     * @throws SystemValidationException
     */
    static void check(License license, LicenseValidator validator)
        throws LicenseValidationException, InvalidLicenseIpException, ExpiredLicenseException, 
        InvalidLicenseVersionException, InvalidLicenseException, SystemValidationException {
        // Returns early when a check on this same License object started less than 12 hours
        // (43,200,000 ms) ago and was not cleared by a failure.
        if (!checkTimeout(license)) {
            return;
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "Checking license ("
                            + license.getLicenseFile().getPath() + "): "
                            + license);
        }
        // The flag stays true unless all four checks return, so any exception leaves it set for
        // the finally block.
        boolean exceptions = true;
        try {
            // The checks run in this order: signature, IP, expiry, product and release; the first
            // failing one throws and the rest are skipped.
            checkSignature(license, validator);
            checkIp(license);
            checkExpired(license);
            checkVersion(license);
            exceptions = false;
        } finally {
            if (exceptions) {
                // Clearing the stamp forces a full check on the next call instead of letting a
                // failed license pass unchecked for 12 hours.
                cleanTimeout(license);
            }
        }
    }

    private static boolean checkTimeout(License license) {
        // Returns true and writes the current time when there is no stamp or the stamp is older
        // than the timeout; otherwise returns false. The stamp is written before the checks run.
        Long lastCheckTime = (Long) license
                .getAttribute(LICENSE_CHECK_TIME);
        if ((lastCheckTime == null)
                || ((System.currentTimeMillis() - lastCheckTime) > LICENSE_CHECK_TIMEOUT)) {
            lastCheckTime = System.currentTimeMillis();
            license.setAttribute(LICENSE_CHECK_TIME, lastCheckTime);
        } else {
            return false;
        }
        return true;
    }

    private static void cleanTimeout(License license) {
        license.removeAttribute(LICENSE_CHECK_TIME);
    }

    /**
     * Check that license is expired.
     * 
     * @param license
     * @throws ExpiredLicenseException
     * @throws InvalidLicenseException
     * @throws SystemValidationException
     */
    public static void checkExpired(License license)
            throws ExpiredLicenseException, InvalidLicenseException, SystemValidationException {
        // Strict comparison: the license still passes at the exact expiration instant and fails
        // from the next millisecond on.
        final Date expirationDate = license.getExpirationDate();
        final Date today = new Date();
        if (today.after(expirationDate)) {
            throw new ExpiredLicenseException(expirationDate, license);
        }
    }

    /**
     * Check that host IP address matches the license ip.
     * 
     * @param license
     * @throws InvalidLicenseIpException
     */
    static void checkIp(License license) throws InvalidLicenseIpException {
        // A license IP that LicenseUtil reads as "any" skips host lookup entirely.
        if (LicenseUtil.isIpAny(license.getIp())) {
            return;
        }

        try {
            // The host's own addresses come from resolving the local host name.
            InetAddress inetaddress = InetAddress.getLocalHost();
            InetAddress allIP[] = InetAddress.getAllByName(inetaddress
                    .getHostName());

            // Fix for the loopback case for the IP list.
            if ((allIP.length == 1)
                    && ((allIP[0].getAddress()[0] & 0xff) == 127)) {
                // When resolution yields only one address and its first byte is 127, the address
                // returned by getLocalHost takes its place.
                allIP[0] = inetaddress;
            }

            // LicenseUtil decides from the license IP string whether it holds a range, a list or
            // one address.
            if (LicenseUtil.isIpRange(license.getIp())) {
                checkIpRange(allIP, license);
            } else {
                if (LicenseUtil.isIpList(license.getIp())) {
                    checkIpList(allIP, license);
                } else {
                    checkIpSingle(allIP, license);
                }
            }
        } catch (UnknownHostException uhe) {
            // A host name that cannot be resolved ends the check as an IP failure.
            throw new InvalidLicenseIpException(
                    "Error in checking the License: no IP address for the host",
                    uhe);
        }
    }

    private static void checkIpRange(InetAddress addresses[], License license)
            throws InvalidLicenseIpException {
        boolean checkOk = false;
        // The code reads five bytes: three fixed leading octets, then the inclusive low and high
        // bounds for the last octet.
        byte ipRange[] = LicenseUtil.parseIp(license.getIp());

        // Stops at the first host address that falls inside the range.
        for (int i = 0; (i < addresses.length) && !checkOk; i++) {
            byte addr[] = addresses[i].getAddress();

            // Java bytes are signed, so the last octet and both bounds are masked with 0xff.
            // Example: bounds 100 to 200 and a host ending .150 give 150 >= 100 and 150 <= 200, a
            // match; unmasked, 200 would read as -56 and the test would fail.
            checkOk = (addr[0] == ipRange[0]) && (addr[1] == ipRange[1])
                    && (addr[2] == ipRange[2])
                    && ((addr[3] & 0xff) >= (ipRange[3] & 0xff))
                    && ((addr[3] & 0xff) <= (ipRange[4] & 0xff));
        }
        if (!checkOk) {
            throw new InvalidLicenseIpException(addresses, ipRange);
        }
    }

    private static void checkIpList(InetAddress addresses[], License license)
            throws InvalidLicenseIpException {
        // Each license IP is tried against every host address; a single matching pair is enough.
        String licenseIps[] = license.getIpArray();
        boolean checkOk = false;

        for (int j = 0; (j < licenseIps.length) && !checkOk; j++) {
            checkOk = checkIpSingleBoolean(addresses, licenseIps[j]);
        }
        if (!checkOk) {
            throw new InvalidLicenseIpException(addresses, licenseIps);
        }
    }

    private static void checkIpSingle(InetAddress addresses[], License license)
            throws InvalidLicenseIpException {
        // A null license is reported together with the host addresses when they are known.
        if (license == null) {
            if (addresses == null) {
                throw new InvalidLicenseIpException("Invalid null license");
            }
            throw new InvalidLicenseIpException(
                    "Invalid null license. Please request a license for IP "
                            + LicenseUtil.toString(addresses) + ".");
        }
        // One host address must equal the single license IP exactly.
        if (!checkIpSingleBoolean(addresses, license.getIp())) {
            throw new InvalidLicenseIpException(addresses, license.getIp());
        }
    }

    private static boolean checkIpSingleBoolean(InetAddress addresses[],
            String ip) throws InvalidLicenseIpException {
        // Null input throws instead of returning false, so a missing address list or license IP
        // ends the whole check.
        if ((addresses == null) || (ip == null)) {
            throw new InvalidLicenseIpException(
                    "Host addresses "
                            + LicenseUtil.toString(addresses)
                            + " does not match license ip ("
                            + ip
                            + "). Please contact support@license-help.example to get a correct license.");
        }

        boolean checkOk = false;

        for (int i = 0; (i < addresses.length) && !checkOk; i++) {
            String hostAddr = addresses[i].getHostAddress();

            // Plain string equality with the textual host address, so the license IP must be
            // written the way getHostAddress prints it.
            if (ip.equals(hostAddr)) {
                checkOk = true;
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Host address (" + ip + ") matches the license ip");
                }
            }
        }

        return checkOk;
    }

    /**
     * validate the signature of the passed license.
     *
     * @param license
     * @param licenseValidator
     * @throws LicenseValidationException
     */
    static void checkSignature(License   license,
                               LicenseValidator licenseValidator)
        throws LicenseValidationException {
        // The validator throws LicenseValidationException when the signature does not verify.
        licenseValidator.validate(license);
    }

    /**
     * Check that license corresponds to the product of the license service. For
     * example PRO license in an EF ENT service must return an error.
     * 
     * @param license
     * @throws InvalidLicenseVersionException
     */
    static void checkVersion(License license)
            throws InvalidLicenseVersionException {

        // Check EF product
        if (getProductOrder(LicenseConstants.PRODUCT) > getProductOrder(license
                .getLicenseGroup().getProduct())) {
            // Fails when the running product ranks higher: a running " ENT" product (100) with a "
            // PRO" license (50) gives 100 > 50. An equal or higher rank passes, and an unknown
            // suffix ranks -1.
            final InvalidLicenseVersionException ilve = new InvalidLicenseVersionException(
                    "The License for product ("
                            + license.getLicenseGroup().getProduct()
                            + ") "
                            + "is not compatibile with the actual product ("
                            + LicenseConstants.PRODUCT + ")", license);
            ilve.setActual(license.getLicenseGroup().getProduct());
            ilve.setExpected(LicenseConstants.PRODUCT);

            throw ilve;
        }

        // Check EF product version
        try {
            // Releases are compared as floats: with a running release of, for example, "6.2", a
            // license for "6.1" fails and one for "6.3" passes.
            if (Float.parseFloat(LicenseConstants.MAJ_MIN_RELEASE) > Float
                    .parseFloat(license.getLicenseGroup().getRelease())) {
                final InvalidLicenseVersionException ilve = new InvalidLicenseVersionException(
                        "The License for product release ("
                                + license.getLicenseGroup().getRelease() + ") "
                                + "is not compatibile with the actual product release ("
                                + LicenseConstants.MAJ_MIN_RELEASE + ")",
                        license);
                ilve.setActual(license.getLicenseGroup().getRelease());
                ilve.setExpected(LicenseConstants.MAJ_MIN_RELEASE);

                throw ilve;
            }
        } catch (NumberFormatException e) {
            // A release string on either side that does not parse as a number is reported as an
            // invalid version, with the same actual and expected fields.
            final InvalidLicenseVersionException ilve = new InvalidLicenseVersionException(
                    "Invalid License product release ("
                            + license.getLicenseGroup().getRelease() + ") "
                            + "- Actual product release ("
                            + LicenseConstants.MAJ_MIN_RELEASE + ")", license);

            ilve.setActual(license.getLicenseGroup().getRelease());
            ilve.setExpected(LicenseConstants.MAJ_MIN_RELEASE);

            throw ilve;
        }
    }

    /**
     * Return a value relative to the name of the RaldaNor version.
     * 
     * @param product
     * @return Return a value for the passed product
     */
    static int getProductOrder(String product) {
        // Stays -1, below every listed rank, when no suffix matches; with the listed keys at most
        // one can match a given name, so the map's iteration order does not matter.
        Integer value = -1;
        for (Map.Entry<String, Integer> productEntry : PRODUCT_ORDER
                .entrySet()) {
            if (product.endsWith(productEntry.getKey())) {
                value = productEntry.getValue();
            }
        }
        return value;
    }

    /**
     * Check if the license is a FULL one.
     * 
     * @param license
     * @return Return true if the license is not null and not of OEM type, false otherwise
     */
    private static boolean isFullLicense(License license) {
        if (license == null) {
            return false;
        }
        // The type is compared case-insensitively, and every type other than OEM counts as full.
        return !license.getType().equalsIgnoreCase("OEM");
    }

    /**
     * Checks that there is an available token for the document requested in the
     * HTTP request. The RaldaNor FULL license is tried first; a signed
     * document may also use the OEM license matching its signature.
     * 
     * @param request the HTTP request
     * @return true if access is allowed
     * @throws NoSuchLicenseException
     * @throws NoTokenAvailableException
     * @throws LicenseValidationException
     * @throws DocumentValidationException
     * @throws ExpiredLicenseException
     * @throws InvalidLicenseIpException
     * @throws InvalidLicenseVersionException
     * @throws InvalidLicenseException
     * @throws SystemValidationException
     */
    boolean checkToken(HttpServletRequest request) throws NoSuchLicenseException,
            NoTokenAvailableException, LicenseValidationException, DocumentValidationException, 
            ExpiredLicenseException, InvalidLicenseIpException, InvalidLicenseVersionException,
            InvalidLicenseException, SystemValidationException {
        if (request == null) {
            throw new IllegalArgumentException(
                    "HTTP request cannot be null");
        }

        // Runs the component passes without taking tokens; a failing installed component license
        // throws out of here. The result tells whether a requested component inhibits the base
        // license.
        boolean baseLicenseInhibited = checkComponentLicenseToken(request);

        final Document document = (Document) request
                .getAttribute("ef.current.dom");
        // Requests without a DOM document need neither the base nor an OEM license.
        if (document == null) {
            return true;
        }

        final boolean signedSDF = LicenseUtil.isSigned(document);
        // An unsigned document served under an inhibiting component is allowed; a signed document
        // still goes through the license paths below.
        if (!signedSDF && baseLicenseInhibited) {
            return true;
        }

        // Throws NoSuchLicenseException when no base license is installed, before the signed path
        // is tried.
        License license = licenseTable.get("EF Base@NICE");

        LicenseException licenseException = null;
        LicenseException signedLicenseException = null;

        // The full base license passes when the session already holds its token or a free share
        // exists; no token is taken in this check-only path.
        if (isFullLicense(license)) {
            try {
                if (tokenAllocationTable.hasToken(request.getSession(),
                        license.id())
                        || availableToken(license)) {
                    check(license);
                    return true;
                }
            } catch (LicenseException lexc) {
                // The failure is kept rather than thrown, so the signed-document path can still
                // grant access.
                licenseException = lexc;
            }
        }

        if (signedSDF) {
            final OEMSignature signature = LicenseUtil
                    .getOEMSignature(document);
            // The OEM license id is derived from the document's signature.
            String licenseId = License.oemSignature2id(signature);
            try {
                license = licenseTable.get(licenseId);
                if (tokenAllocationTable.hasToken(request.getSession(),
                        license.id())
                        || availableToken(license)) {
                    check(license);
                    // Only the OEM path validates the document itself, through the per-path cache.
                    validate(
                            document,
                            (String) request
                                    .getAttribute("ef.current.dom.path"));
                    return true;
                }
            } catch (LicenseException lexc) {
                signedLicenseException = lexc;
            }
        }

        // Throws the merged error when either path failed. The following throw is reached only
        // when both paths recorded nothing, for example an unsigned document whose base license
        // has OEM type.
        throwLicenseException(signedLicenseException, licenseException);
        throw new NoSuchLicenseException("Document is not signed "
                + "and no RaldaNor FULL license was found.");
    }

    private boolean checkComponentLicenseToken(HttpServletRequest request)
            throws NoSuchLicenseException, NoTokenAvailableException, InvalidLicenseIpException,
            ExpiredLicenseException, InvalidLicenseVersionException, LicenseValidationException,
            InvalidLicenseException, SystemValidationException {
        // Check only: component licenses are verified but no tokens are taken.
        return componentLicenseToken(request, false);
    }

    private boolean getComponentLicenseToken(HttpServletRequest request)
            throws NoSuchLicenseException, NoTokenAvailableException, InvalidLicenseIpException,
            ExpiredLicenseException, InvalidLicenseVersionException, LicenseValidationException,
            InvalidLicenseException, SystemValidationException {
        // Same passes, but requested components without a session token acquire one.
        return componentLicenseToken(request, true);
    }

    boolean componentLicenseToken(HttpServletRequest request, boolean getToken)
            throws NoSuchLicenseException, NoTokenAvailableException, InvalidLicenseIpException,
            ExpiredLicenseException, InvalidLicenseVersionException, LicenseValidationException,
            InvalidLicenseException, SystemValidationException {
        boolean baseLicenseInhibited = false;
        boolean isNotRequestedByAnyPlugin = true;
        // Ids of components granted by licenses in use; a component in this set needs no token of
        // its own.
        final Set<String> enabledComponentIds = new HashSet<String>();
        getLog().debug("Starting license checks...");

        // first pass collects the components enabled by licensed components
        for (LicensedComponent lc : licensedComponentTable) {
            // Depends on table order: only components listed after the enabling one are skipped by
            // this test.
            if (enabledComponentIds.contains(lc.getId())) {
                getLog().debug("Skipping " + lc.getId()
                        + " since already enabled by another component.");
                continue;
            }
            getLog().debug("Evaluating component " + lc.getId());

            License license = null;
            try {
                // A component without an installed license is left out of the first pass rather
                // than failing the request.
                license = licenseTable.get(LicenseUtil.getLicenseId(lc));
            } catch (NoSuchLicenseException e) {
                getLog().debug(" - Component " + lc.getId()
                        + " does NOT have a valid license.");
            }

            if (license != null) {
                // Every component with an installed license is checked, requested or not; a
                // failure aborts the whole request.
                check(license);
                getLog().debug(" - Component " + lc.getId()
                        + " has a valid license.");
                // The license enables its components when its component is requested and a full
                // user share is free, or when the session already holds its token;
                // isTokenAvailable returns false rather than throwing.
                if ((lc.isRequested(request) && isTokenAvailable(license))
                		|| tokenAllocationTable.hasToken(request.getSession(), license.id())) {
                    getLog().debug(" - Component " + lc.getId()
                            + " is requested and has tokens or has already a token in session, using enabled-components: "
                            + license.getEnabledComponents());
                    // The license's enabled-components list is added, not the component itself.
                    enabledComponentIds
                            .addAll(license.getEnabledComponents());
                }
            }
        }
        // second pass only considers requested components
        for (LicensedComponent lc : licensedComponentTable) {
            // The second pass deals only with components this request asks for.
            if (!lc.isRequested(request)) {
                continue;
            }
            if (lc.isPlugin()) {
                // Any requested plugin component turns off the blacklist check at the end.
                isNotRequestedByAnyPlugin = false;
            }

            // Covered by another license, so it takes no token and marks no inhibition.
            if (enabledComponentIds.contains(lc.getId())) {
                continue;
            }

            // Unlike the first pass, a missing license here throws NoSuchLicenseException.
            License license = licenseTable.get(LicenseUtil.getLicenseId(lc));

            // Without a session token, availableToken throws NoTokenAvailableException when no
            // share is free; when a token is already held nothing is checked or taken here.
            if (!tokenAllocationTable.hasToken(request.getSession(), license.id())
            		&& availableToken(license)) {
                check(license);
                if (getToken) {
                    // Only the getToken path acquires tokens.
                    actuallyGetUserTokens(license, request);
                }
            }

            // Accumulates over all requested components, so one inhibiting component is enough.
            baseLicenseInhibited |= lc.inhibitsBaseLicense();

            if (lc.inhibitsBaseLicense()) {
                // Records the license for checkResult; with several inhibiting components the last
                // one in table order wins.
                setUsedLicense(request, license);
            }
        }

        if (isNotRequestedByAnyPlugin) {
            // Runs only when no requested component is a plugin.
            failIfBlocked(request);
        }
        return baseLicenseInhibited;
    }

    private void failIfBlocked(HttpServletRequest request) throws NoSuchLicenseException {
        String pluginId = PluginUtils.getPluginIdFromRequest(request);
        // Refuses only plugin ids that are blacklisted and also not registered as licensed
        // components.
        if (BlackList.isBlackListed(pluginId) && !licensedComponentTable.isRegistered(pluginId)) {
            throw new NoSuchLicenseException("Plugin '" + pluginId + "' " +
                    "is not licensed due to missing licensed-component package. " +
                    "Please report this error when requesting a license.");
        }

    }

    /**
     * marks in the request the used licence.
     * @param request
     * @param license
     */
    private static void setUsedLicense(HttpServletRequest request, License license) {
        // The id lives only in this request's attributes and is read back by getUsedLicense.
        request.setAttribute("USED_LICENSE_ID", license.id());
    }

    /**
     * gets the licence used in the request according to marks in the received request.
     * @param request the request to get the licence used
     * @return the used licence in the request. It can be <strong>null</strong> if the request is
     * not checked for a licence.
     * @throws NoSuchLicenseException if there's a marked licence in the request, but it is not found in the licence table.
     */
    private License getUsedLicense(HttpServletRequest request) throws NoSuchLicenseException {
        String usedLicenseId = (String) request.getAttribute("USED_LICENSE_ID");
        License license = null;
        // A void id yields null; an id the table does not know throws NoSuchLicenseException.
        if(!Utils.isVoid(usedLicenseId)) {
            license = licenseTable.get(usedLicenseId);
        }
        return license;
    }

    private void validate(Document document, String documentPath)
            throws DocumentValidationException {
        if (document == null) {
            return;
        }

        // For a path seen for the first time, mustValidate also creates its cache entry.
        if (mustValidate(documentPath)) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Validate document (" + documentPath + ")");
            }

            try {
                // The validator verifies the document; its failure is rethrown with the path
                // appended, and the verdict is then not recorded.
                licenseValidator.validate(document);
            } catch (DocumentValidationException dve) {
                throw new DocumentValidationException(dve.getMessage()
                        + " - Document (" + documentPath + ")", dve);
            }
            // Success is stored in the shared cache so unchanged files skip validation next time.
            setValidation(documentPath, true);
        } else {
            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        "Document (" + documentPath + ") has not been modified,"
                        + " it doesn't need validation.");
            }
        }

        // When validation was skipped, the cached verdict decides. An entry whose validation threw
        // keeps its initial false, so the document keeps failing here until its file changes.
        if (!getValidation(documentPath)) {
            throw new DocumentValidationException(
                    "Document (" + documentPath + ") is not valid");
        }
    }

    private static boolean getValidation(String documentPath) {
        // A path with no cache entry counts as not valid.
        final SourceValidation sourceV = getDocSourceValidation(documentPath);
        if (sourceV == null) {
            return false;
        }
        return sourceV.isValid();
    }

    private void setValidation(String documentPath,
            boolean valid) {
        setDocSourceValidation(documentPath, valid);
    }

    private boolean mustValidate(String documentPath) {
        // A void path cannot be cached, so it is validated on every call.
        if (Utils.isVoid(documentPath)) {
            return true;
        }
        
        final SourceValidation sourceV = docSourcesCache.get(documentPath);
        if (sourceV == null) {
            // The new entry starts as not valid; when no Source can be created for the path,
            // nothing is stored and the path is validated on every call.
            putDocSourceValidation(documentPath);
            return true;
        }
        
        // A change reported by the Source forces revalidation; otherwise the cached verdict
        // stands.
        if (sourceV.getSource().wasModified()) {
            return true;
        }
        
        return false;
    }
    
    private static SourceValidation getDocSourceValidation(String documentPath) {
        if (Utils.isVoid(documentPath)) {
            return null;
        }
        return docSourcesCache.get(documentPath);
    }

    private void setDocSourceValidation(String documentPath, boolean valid) {
        // Void paths are never cached.
        if (Utils.isVoid(documentPath)) {
            return;
        }

        SourceValidation sourceV = getDocSourceValidation(documentPath);

        if (sourceV == null) {
            // Creates the entry when mustValidate did not, for example after a failed earlier
            // attempt.
            sourceV = putDocSourceValidation(documentPath);
        }

        // putDocSourceValidation returns null when the path does not refer to a file, so the
        // verdict is simply not stored.
        if (sourceV != null) {
            sourceV.setValid(valid);
        }

    }

    private SourceValidation putDocSourceValidation(String docPath) {
        SourceValidation sourceV = null;
        try {
            // Source creation failure leaves the cache unchanged and returns null.
            final Source source = sourceFactory.create(docPath);
            sourceV = new SourceValidation(source, false);
            docSourcesCache.put(docPath, sourceV);
        } catch (SourceCreateException e) {
            // ignore ... the document path doesn't refer to a file
        }

        return sourceV;
    }

    /**
     * Tests if a license has an available token.
     * 
     * @param license the License
     * @return true if there is available token, false otherwise
     * @throws NoTokenAvailableException
     */
    private boolean availableToken(License license) throws NoTokenAvailableException {
        boolean availableTokens = false;
        // Returns false only for a null license; otherwise it returns true or throws
        // NoTokenAvailableException, so callers' else branches are reached only with null.
        if (license != null) {
            availableTokens = isTokenAvailable(license);
            if (!availableTokens) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug(
                            "There are no tokens available for license ("
                                    + license.id() + ")");
                }
                throw new NoTokenAvailableException(license);
            }
            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        "Tokens are available for license (" + license.id()
                                + ")");
            }
        }
        return availableTokens;
    }

    /**
     * checks if a token is available. It properly handles the hosts preemption.
     * @param license the licence to check
     * @return <strong>true</strong> if a token is availabel, <strong>false</strong> otherwise.
     */
    private boolean isTokenAvailable(License license) {
        // A full user share must remain after session tokens and non-preemptible host tokens.
        // Example: units 10, sessions 6, non-preemptible hosts 3 leaves 1, short of a share of 2;
        // with preemptible hosts nothing is subtracted and 4 >= 2 passes.
        if ((license.getUnitsInt() - tokenAllocationTable.tokens(license.id())
                - unpreemptibleHostTokens(license)) >= license.getUnitsPerUserInt()) {
            return true;
        }
        return false;
    }

    private boolean hostPreemptionNeeded(License license) {
        // True when a share is free while preemptible host tokens are ignored but not once they
        // are counted. Example: units 10, sessions 6, preemptible hosts 3, share 2 gives 4 >= 2
        // and 1 < 2, so hosts must give tokens back.
        if ((license.getUnitsInt() - tokenAllocationTable.tokens(license.id())
                - unpreemptibleHostTokens(license)) >= license.getUnitsPerUserInt()
                && (license.getUnitsInt() - tokenAllocationTable.tokens(license.id())
                - preemptibleHostTokens(license)) < license.getUnitsPerUserInt()) {
            return true;
        }
        return false;
    }

    private int unpreemptibleHostTokens(License license) {
        // The whole host table count is used, not a per-license count; a host-licensing license
        // counts it as either preemptible or not, never both.
        if (license.licenseHosts() && !license.hostsPreemption()) {
            return hostsTokenAllocationTable.tokens();
        }
        return 0;
    }

    private int preemptibleHostTokens(License license) {
        if (license.licenseHosts() && license.hostsPreemption()) {
            return hostsTokenAllocationTable.tokens();
        }
        return 0;
    }

    /**
     * Tests if a license has an available host token.
     * 
     * @param license the License
     * @return true if there is available host token, false otherwise
     */
    private boolean availableHostToken(License license) {
        boolean availableTokens = false;
        if (license != null) {
            // Needs one host share after session and host tokens: units 10, sessions 6, hosts 3
            // and one unit per host give 1 >= 1, so the host gets a token.
            availableTokens = (license.getUnitsInt() - tokenAllocationTable
                    .tokens(license.id()) - hostTokens(license)) 
            >= license.getUnitsPerHostInt();

            if (!availableTokens) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug(
                            "There are no host tokens available for license ("
                                    + license.id() + ")");
                }
            } else if (getLog().isDebugEnabled()) {
                getLog().debug(
                        "Host tokens are available for license ("
                                + license.id() + ")");
            }
        }
        return availableTokens;
    }

    /**
     * Return the number of tokens used by the hosts.
     * 
     * @param license the License
     * @return Return the number of tokens used by the hosts
     */
    private int hostTokens(License license) {
        // Licenses that do not license hosts see no host tokens at all.
        if (license.licenseHosts()) {
            return hostsTokenAllocationTable.tokens();
        }
        return 0;
    }

    /**
     * Allocates user tokens in the token allocation table for the provided
     * License using and associates this token to the session.
     * 
     * @param license
     * @param request
     * @throws NoTokenAvailableException
     */
    private synchronized void actuallyGetUserTokens(License license,
            HttpServletRequest request) throws NoTokenAvailableException {
        // Throws NoTokenAvailableException before anything is allocated; the method is
        // synchronized on this checker, so two threads using it never run this sequence at the
        // same time.
        availableToken(license);
        if (hostPreemptionNeeded(license)) {
            getLog().debug("Force preemption on license tokens acquired by hosts.");
            // Releases exactly one user share of host tokens, enough for the allocation that
            // follows.
            hostsTokenAllocationTable.releaseTokens(license.getUnitsPerUserInt());
        }
        // The share is charged to the HTTP session, so releaseToken on that session frees it.
        tokenAllocationTable.getTokens(request.getSession(),
                license.id(), license.getUnitsPerUserInt());
        // New session tokens may change how many unlicensed hosts can be reclaimed.
        checkMaxReclaims(license);
        setUsedLicense(request, license);
    }
    
    /**
     * acquires a token, if needed, to execute the passed request.
     * 
     * @param request
     * @throws NoSuchLicenseException
     * @throws NoTokenAvailableException
     * @throws LicenseValidationException
     * @throws DocumentValidationException
     * @throws ExpiredLicenseException
     * @throws InvalidLicenseIpException
     * @throws InvalidLicenseVersionException
     * @throws InvalidLicenseException
     * @throws SystemValidationException
     */
    boolean getToken(HttpServletRequest request) throws NoSuchLicenseException,
            NoTokenAvailableException, LicenseValidationException, DocumentValidationException, 
            ExpiredLicenseException, InvalidLicenseIpException, InvalidLicenseVersionException,
            InvalidLicenseException, SystemValidationException {
        if (request == null) {
            throw new IllegalArgumentException(
                    "HTTP request cannot be null");
        }

        // Runs the component passes and takes tokens for requested components that have none yet.
        boolean baseLicenseInhibited = getComponentLicenseToken(request);

        final Document document = (Document) request
                .getAttribute("ef.current.dom");
        // No DOM document means no base or OEM token is needed.
        if (document == null) {
            getLog().debug("EF_DOM request attribute is null. " +
                       "Access is allowed - token not acquired.");
            return true;
        }

        final boolean signedSDF = LicenseUtil.isSigned(document);
        // An unsigned document under an inhibiting component needs nothing more.
        if (!signedSDF && baseLicenseInhibited) {
            return true;
        }

        String licenseId = "";
        License license = null;

        LicenseException signedLicenseException = null;
        LicenseException licenseException = null;

        // Throws NoSuchLicenseException when no base license is installed, even for signed
        // documents.
        License efLicense = licenseTable.get("EF Base@NICE");

        if (signedSDF) {
            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        "Document ("
                                + request.getAttribute("ef.current.dom.path")
                                + ") is signed");
            }
            final OEMSignature signature = LicenseUtil
                    .getOEMSignature(document);
            licenseId = License.oemSignature2id(signature);

            try {
                License usedLicense = null;
                // A session already holding the OEM license token reuses it; a lookup failure
                // simply falls through.
                if (tokenAllocationTable.hasToken(request.getSession(), licenseId)) {
                    try {
                        usedLicense = licenseTable.get(licenseId);
                    } catch (NoSuchLicenseException e) {
                        // nop
                    }
                }
                // A full base token held by the session also serves a signed document.
                if ((usedLicense == null)
                        && isFullLicense(efLicense)
                        && tokenAllocationTable.hasToken(request.getSession(),
                                efLicense.id())) {
                    usedLicense = efLicense;
                }

                if (usedLicense != null) {
                    // Even when a token is reused, the document is validated, usually from the
                    // cache.
                    validate(
                            document,
                            (String) request
                                    .getAttribute("ef.current.dom.path"));
                    setUsedLicense(request, usedLicense);
                    return true;
                }
                // No usable session token: the OEM license must have a free share, pass its checks
                // and validate the document before a token is taken.
                license = licenseTable.get(licenseId);
                if (availableToken(license)) {
                    check(license);
                    validate(
                            document,
                            (String) request
                                    .getAttribute("ef.current.dom.path"));
                    actuallyGetUserTokens(license, request);
                    return true;
                }
            } catch (LicenseException le) {
                // Kept so the full-license path below can still succeed.
                signedLicenseException = le;
            }
        }
        // accept only "full" licenses in the "NON signed" case

        if (isFullLicense(efLicense)) {
            // check session first
            if (tokenAllocationTable.hasToken(request.getSession(),
                            efLicense.id())) {
                // A base token already held by the session is reused without running check()
                // again.
                setUsedLicense(request, efLicense);
                return true;
            }

            // only if not found in the session proceed...
            try {
                // availableToken throws NoTokenAvailableException when no share is free, which is
                // caught below.
                if (availableToken(efLicense)) {
                    check(efLicense);
                    // Takes the share only after the license has passed its checks.
                    actuallyGetUserTokens(efLicense, request);

                    return true;
                }
            } catch (LicenseException lexc) {
                licenseException = lexc;
            }
        }

        // Throws the merged error when either path failed; the next line covers the case where
        // neither path recorded one.
        throwLicenseException(signedLicenseException, licenseException);
        throw new NoSuchLicenseException("Document is not signed"
                + " and no RaldaNor FULL license was found.", efLicense.id());
    }

    private static void throwLicenseException(
            LicenseException signedLicenseException,
            LicenseException fullLicenseException)
            throws InvalidLicenseVersionException, InvalidLicenseIpException,
        ExpiredLicenseException, DocumentValidationException, LicenseValidationException, 
        NoSuchLicenseException, NoTokenAvailableException, SystemValidationException {

        // Nothing recorded by either path, so the caller decides what to throw.
        if ((signedLicenseException == null) && (fullLicenseException == null)) {
            return;
        }

        // With a single recorded error it is rethrown unchanged through the typed dispatcher.
        if ((signedLicenseException != null) && (fullLicenseException == null)) {
            throwLicenseException(signedLicenseException);
        }

        if ((signedLicenseException == null) && (fullLicenseException != null)) {
            throwLicenseException(fullLicenseException);
        }

        // With both errors present the message is picked by priority: a signed-document validation
        // failure first, then a missing OEM license, then a missing OEM token, then a missing full
        // token; anything else falls back to the signed error alone.
        if ((signedLicenseException instanceof DocumentValidationException)
                && (fullLicenseException instanceof NoTokenAvailableException)) {
            // The OEM error becomes the cause, and the full license's lack of tokens is appended
            // as a line.
            throw new DocumentValidationException(signedLicenseException
                    .getMessage()
                    + "\nNo RaldaNor FULL/DEMO license tokens are available",
                    signedLicenseException);
        }

        // Any other full-license error is appended with its message.
        if (signedLicenseException instanceof DocumentValidationException) {
            throw new DocumentValidationException(signedLicenseException
                    .getMessage()
                    + "\nRaldaNor FULL/DEMO license has errors: "
                    + fullLicenseException.getMessage(), signedLicenseException);
        }

        if ((signedLicenseException instanceof NoSuchLicenseException)
                && (fullLicenseException instanceof NoTokenAvailableException)) {
            // Both messages are combined, but no cause is attached in this case.
            throw new NoSuchLicenseException(
                    "Document is signed but no OEM license has been found. \n"
                            + signedLicenseException.getMessage() + "\n"
                            + fullLicenseException.getMessage());
        }

        if (signedLicenseException instanceof NoSuchLicenseException) {
            throw new NoSuchLicenseException(
                    "Document is signed but no OEM license has been found. \n"
                            + signedLicenseException.getMessage()
                            + "\nRaldaNor FULL/DEMO license has errors: "
                            + fullLicenseException.getMessage(),
                    signedLicenseException);
        }

        if ((signedLicenseException instanceof NoTokenAvailableException)
                && (fullLicenseException instanceof NoTokenAvailableException)) {
            // Both sides lack tokens, so the combined error stays a token error.
            throw new NoTokenAvailableException(signedLicenseException
                    .getMessage()
                    + "\n"
                    + fullLicenseException.getMessage());
        }

        if (signedLicenseException instanceof NoTokenAvailableException) {
            throw new NoTokenAvailableException("Document is signed.\n"
                    + signedLicenseException.getMessage()
                    + "\nRaldaNor FULL/DEMO license has errors: "
                    + fullLicenseException.getMessage(),
                    signedLicenseException);
        }

        if (fullLicenseException instanceof NoTokenAvailableException) {
            // Reached when the OEM error is of another kind and only the full license lacks
            // tokens.
            throw new NoTokenAvailableException(
                    "Document is signed.\nOEM license has errors: "
                            + signedLicenseException.getMessage() + "\n"
                            + fullLicenseException.getMessage(),
                    signedLicenseException);
        }

        // The OEM error is preferred for all remaining combinations.
        throwLicenseException(signedLicenseException);
    }

    /**
     * Throws the passed exception.
     * 
     * @param licenseException
     * @throws NoTokenAvailableException
     * @throws NoSuchLicenseException
     * @throws LicenseValidationException
     * @throws DocumentValidationException
     * @throws ExpiredLicenseException
     * @throws InvalidLicenseIpException
     * @throws InvalidLicenseVersionException
     * @throws SystemValidationException
     */
    private static void throwLicenseException(LicenseException licenseException)
            throws NoTokenAvailableException, NoSuchLicenseException,
            LicenseValidationException, DocumentValidationException,
        ExpiredLicenseException, InvalidLicenseIpException, InvalidLicenseVersionException, SystemValidationException {
        // Subtypes are tested in this order, and the first match is thrown with its own checked
        // type so callers can catch it specifically.
        if (licenseException instanceof NoTokenAvailableException) {
            throw (NoTokenAvailableException) licenseException;
        }
        if (licenseException instanceof NoSuchLicenseException) {
            throw (NoSuchLicenseException) licenseException;
        }
        if (licenseException instanceof LicenseValidationException) {
            throw (LicenseValidationException) licenseException;
        }
        if (licenseException instanceof DocumentValidationException) {
            throw (DocumentValidationException) licenseException;
        }
        if (licenseException instanceof ExpiredLicenseException) {
            throw (ExpiredLicenseException) licenseException;
        }
        if (licenseException instanceof InvalidLicenseIpException) {
            throw (InvalidLicenseIpException) licenseException;
        }
        if (licenseException instanceof InvalidLicenseVersionException) {
            throw (InvalidLicenseVersionException) licenseException;
        }
        if (licenseException instanceof SystemValidationException) {
            throw (SystemValidationException) licenseException;
        }
    }

    /**
     * Releases all tokens used by the specified http session from the token
     * allocation table.
     * 
     * @param session the HttpSession
     */
    void releaseToken(HttpSession session) {
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "Release tokens from session (" + session.getId() + ")");
        }
        // Frees every token the session holds, across all licenses.
        tokenAllocationTable.releaseSession(session);
    }

    /**
     * Returns the status of the license table in an XML document.
     * 
     * @return the status of the license table
     */
    Document getStatus() {
        // The reported maximum is the high-water mark kept by checkMaxReclaims.
        return LicenseUtil.getStatus(this, licenseTable, tokenAllocationTable,
                hostsTokenAllocationTable, maxNrUnlicensedHosts);
    }

    /**
     * sets the host list file for this instance.
     * 
     * @param hlFile the host list file.
     */
    void setHostlistFile(HostlistFile hlFile) {
        // Replaces the default file set in the constructor.
        hostlistFile = hlFile;
    }

    /**
     * Executed on the response of a grid job submit to enforce hostlist file
     * usage.
     * 
     * @param request
     * @param resultNode
     * @return checked/fixed Node
     * @throws NoSuchLicenseException
     */
    protected Node checkResult(HttpServletRequest request, Node resultNode) throws NoSuchLicenseException {
        // Only Element or Document results are processed; anything else is returned unchanged.
        if ((resultNode == null)
                || ((resultNode instanceof Element == false) && (resultNode instanceof Document == false))) {
            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        "RaldaNor resultNode is null or is neither an Element or Document, it was: "
                                + resultNode);
            }
            return resultNode;
        }
        // The license that setUsedLicense recorded for this same request during the token calls.
        License license = getUsedLicense(request);

        if (license == null) {
            getLog().warn("License used for the request is null");
            return resultNode;
        }

        // Only licenses that license hosts touch the response; the result node is changed in place
        // and returned.
        if (license.licenseHosts()) {
            Element outputElem = recursiveGetOutputElement(resultNode);
            
            if(outputElem == null) {
                getLog().warn("Response to request with _uri (" + request.getParameter("_uri") + ") " +
                        "doesn't contain 'ef:output' tag.");
            } else {
                // Read once here, and again inside handleHosts.
                boolean hlfile = hostlistFile.exists();
                if (hlfile && hostlistFile.wasModified()) {
                    //Hostlist file was modified, the list of host tokens in use
                    //needs to be updated and kept consistent with the new file.
                    hostsTokenAllocationTable.keep(hostlistFile.hosts());
                }
                // Reclaiming runs after the hosts were processed, so it sees the new host tokens.
                handleHosts(outputElem, license);
                checkMaxReclaims(license);
            } 
        }
        return resultNode;
    }
    /**
     * takes an output element on the whole tree of the passed node. the method assumes that
     * the 'ef:output' node is unique in the documents and can search only for the 
     * first found node.
     * @param resultNode the node to search the 'ef:output' output node.
     * @return the found node or <strong>null</strong> if not any found.
     */
    private Element recursiveGetOutputElement(Node resultNode) {
        // Matches an element named output in the product's own namespace; the search is depth
        // first in document order and returns the first match.
        if((Node.ELEMENT_NODE == resultNode.getNodeType()) &&
                ("output".equals(resultNode.getLocalName())) &&                
                ("http://www.raldanor.com/2000/RaldaNor".equals(resultNode.getNamespaceURI()))) {
            return (Element)resultNode;
        }
        // Children are tried in order, and the first subtree that yields an element ends the
        // search.
        NodeList childNodes = resultNode.getChildNodes();
        int length = childNodes.getLength();
        Element  element;
        for(int index = 0; index < length; index++) {
            element = recursiveGetOutputElement(childNodes.item(index));
            if(element != null) {
                return element;
            }
        }
        return null;
    }

    /**
     * Subtrees under job-list and job elements are not searched for hosts.
     */
    private static final Set<String> TAGS_NOT_CONTAINING_GRID_HOST_LIST = 
        new HashSet<String>(Arrays.asList("job-list", "job"));
    
    private static boolean mayContainHosts(Node node) {
        // Text, comments and other non-element nodes are skipped; the name test uses the local
        // name in any namespace.
        if((node != null) && (node.getNodeType() == Node.ELEMENT_NODE) &&
                !TAGS_NOT_CONTAINING_GRID_HOST_LIST.contains(node.getLocalName())) {
            return true;
        }
        return false;
    }
    
    private static boolean isHostTag(Node node) {
        // Matches host elements in any namespace.
        if(node.getNodeType() == Node.ELEMENT_NODE && "host".equals(node.getLocalName())) {
            return true;
        }
        return false;
    }

    private void handleHosts(Element resultElem,
                             License license) {
        if ((resultElem == null) || (license == null)) {
            getLog().warn(
                    "result Element is null or the license instance is null");
            return;
        }

        // File existence is read once for the whole response.
        final boolean hlfileExists = hostlistFile.exists();

        // host nodes to drop from the response, removed after the traversal
        List<Node> tbremovedNodes = new ArrayList<Node>();
        
        recursivelyManageHostElement(license, hlfileExists, resultElem, tbremovedNodes);
        
        // Removal waits until the traversal ends, because DOM child lists are live and removing
        // during iteration would shift the indices and skip siblings.
        for(Node tbrnode : tbremovedNodes) {
            XMLUtils.removeNode(tbrnode);
        }
    }
    
    private void recursivelyManageHostElement(final License license, final boolean hlfileExists,
            final Element element, List<Node> tbremovedNodes) {
        final NodeList nodes = element.getChildNodes();
        // The length is read once; this is sound because traversal changes only the inside of host
        // elements, never the sibling lists being walked.
        final int length = nodes.getLength();
        for(int i = 0; i < length; i++) {
            final Node node = nodes.item(i);
            if(isHostTag(node)) {
                // Host elements are handled but not descended into.
                manageHostElement(license, hlfileExists, (Element)node, tbremovedNodes);
            } else if(mayContainHosts(node)) {
                recursivelyManageHostElement(license, hlfileExists, (Element)node, tbremovedNodes);
            }
        }
    }
    
    private void manageHostElement(final License license, final boolean hlfileExists, 
            final Element hostelem, List<Node> tbremovedNodes) {
        // DOM getAttribute returns an empty string when the attribute is missing, so such hosts
        // are keyed by "".
        String hostname = hostelem.getAttribute("name");
        
        // Hosts holding a token are checked first, so the host list file test below applies only
        // to hosts without one.
        boolean hostHasToken = hostsTokenAllocationTable.hasToken(hostname);
        
        if (hostHasToken) {
            
            // we recheck if we can keep this host/token 'alive'
            if (actualTokens(license.id()) > license.getUnitsInt()) {
                
                // if not we convert the host to an 'unlicensed' one
                hostsTokenAllocationTable.releaseToken(hostname);
                // The released host is not registered as unlicensed, unlike the last branch.
                makeHostElementUnlicensed(hostelem);
            }
        } else if (hlfileExists && !hostlistFile.containsHost(hostname)) {
            // host not in the currently present hostlist file: delayed removal
            // from the response
            tbremovedNodes.add(hostelem);
        } else if (availableHostToken(license)) {
            // host has no token, but we have available token -> get a new token
            hostsTokenAllocationTable.getToken(hostname);
        } else {
            // No token could be had, so the host is marked unlicensed and counted for later
            // reclaiming.
            makeHostElementUnlicensed(hostelem);
            hostsTokenAllocationTable.registerUnlicensedHost(hostname);
        }

    }

    private void checkMaxReclaims(License license) {
        // Only licenses that license hosts have unlicensed hosts to reclaim.
        if (!license.licenseHosts()) {
            return;
        }
        // Free tokens are passed on for reclaiming: units 10, sessions 6 and hosts 2 give 2, so
        // unregisterUnlicensedHosts receives 2.
        int availTokens = availableTokens(license);
        if (availTokens > 0) {
            hostsTokenAllocationTable.unregisterUnlicensedHosts(availTokens);
        }
        // Keeps the highest count ever seen and logs a warning each time it rises.
        if (hostsTokenAllocationTable.unlicensedHosts() > maxNrUnlicensedHosts) {
            maxNrUnlicensedHosts = hostsTokenAllocationTable.unlicensedHosts();
            if (getLog().isWarnEnabled()) {
                getLog().warn(
                        "The maximum number of reclaimed tokens has updated to ("
                                + maxNrUnlicensedHosts + ")");
            }
        }
    }

    /**
     * Returns the number of unlicensed hosts for the license table.
     * 
     * @return the number of unlicensed hosts
     */
    int unlicensedHosts() {
        // The current count, unlike the high-water mark kept by checkMaxReclaims.
        return hostsTokenAllocationTable.unlicensedHosts();
    }

    /**
     * Removes all attributes except 'name' and 'type', adds a 'licensed' with
     * the 'false' value and removes all its children nodes.
     * 
     * @param hostelem
     */
    void makeHostElementUnlicensed(Element hostelem) {
        if (hostelem == null) {
            return;
        }

        NamedNodeMap nmAttrs = hostelem.getAttributes();

        // The index advances only when an attribute is kept, since removal shifts the later items
        // down. Example: name, cpu, type keeps name (i becomes 1), removes cpu so type moves to 1,
        // keeps type (i becomes 2), and stops.
        for (int i = 0; (nmAttrs != null) && (i < nmAttrs.getLength());) {
            final String attrName = nmAttrs.item(i).getNodeName();
            if (!"name".equals(attrName) && !"type".equals(attrName)) {
                nmAttrs.removeNamedItem(attrName);
            } else {
                i++;
            }
        }

        // Marks the host so the response shows it has no license.
        hostelem.setAttribute("licensed", "false");

        // remove all children nodes ([cdata], data, ...)
        while (hostelem.hasChildNodes()) {
            // Removing the first child until none remain clears text, CDATA and element children
            // alike.
            hostelem.removeChild(hostelem.getFirstChild());
        }
    }

    /**
     * Pairs a document's Source with the last validation verdict stored for it, so the verdict can
     * be reused until the Source reports a change.
     */
    static class SourceValidation {
        private final Source source;
        /**
         * Starts false when the entry is created and becomes true only after a successful
         * validation.
         */
        private boolean valid;

        SourceValidation(Source source, boolean valid) {
            this.source = source;
            this.valid = valid;
        }

        Source getSource() {
            return source;
        }

        boolean isValid() {
            return valid;
        }

        void setValid(boolean valid) {
            this.valid = valid;
        }
    }
}

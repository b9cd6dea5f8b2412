/*
 * Tracks token use of one license described by an ef:license element. The resource name is derived
 * from that element's component string, one data source holds the token count, and one area graph
 * per configured interval plots it. Each updateData re-reads the element's attributes into fields,
 * stores the first child's text as the token count, and compares usage with the max attribute to
 * pass a percentage to checkAndNotify. toElem and toHistoricalElem render the fields and graphs as
 * XML. The fields hold values only after updateData has run.
 */
package com.ef.statistics.resources;

import com.ef.statistics.Configuration;
import com.ef.statistics.LicenseUtils;
import com.ef.statistics.Utils;
import com.ef.statistics.XmlUtils;
import com.ef.statistics.rrd.DataSource;
import com.ef.statistics.rrd.Graph;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.apache.commons.lang3.StringUtils;
import org.rrd4j.core.FetchData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * License Statistics<br>
 * 
 */
public class License extends AbstractResource {


    /**
     * Prefix of the key handed to checkAndNotify. It is completed with the component string, so
     * each license gets its own key.
     */
    private static final String DEDUP_LICENSE = "admin.stats.license.";
    /**
     * Setting name under which the license usage threshold is read, both for checkAndNotify and
     * for the percentage quoted in the message.
     */
    private static final String LICENSE_THRESHOLD_KEY = "ADMIN_NOTIFICATIONS_LICENSE_THRESHOLD";

    private static final String NAME_SEPARATOR = "_";

    private DataSource tokensDs;

    private static final String TOKENS = "tokens";
    private static final String TOKENS_COLOR = "48a2e0";

    /**
     * These fields stay null until parseLicenseElement runs from updateData. After that they
     * mirror licenseElem's attributes.
     */
    private String product;
    private String type;
    private String component;
    private String vendor;
    private String expiration;
    private String licenseIp;
    private String licensee;
    private String max;
    private Element licenseElem;

    /**
     * Create a License Statistics object with the given EF environment and XML
     * license element.
     * 
     * @param raldanor
     *            an EF environment reference
     * @param licenseElem
     *            the XML element whose name is 'ef:license'
     */
    public License(ScriptletEnvironment raldanor, Element licenseElem) {
        // The name is computed from the element before the field is assigned, which is why
        // createLicenseName is static and takes the element.
        super(raldanor, createLicenseName(licenseElem));
        this.licenseElem = licenseElem;
        initializeDsList();
        initializeGraphList();
    }

    private void initializeDsList() {
        tokensDs = new DataSource(DataSource.createDsName(getName(), TOKENS), TOKENS_COLOR,
                Configuration.getHeartbeat(getRaldanor()).intValue());
        getDsList().add(tokensDs);
    }

    private void initializeGraphList() {
        for (int timeInterval : Configuration.getGraphTimeIntervals(getRaldanor())) {
            // The graph name is built from the resource name and the tokens data source name. The
            // tokens data source must therefore exist first, which is why initializeDsList runs
            // before this.
            Graph licenseGraph = new Graph(Utils.getStatisticsSpoolerPath(getRaldanor()),
                    getGraphName(getName(), getTokensDs().getName()), getDsList(), getRaldanor(), timeInterval,
                    Graph.GraphType.AREA);
            licenseGraph.setUseIntegerYGrid(true);
            getGraphList().add(licenseGraph);
        }
    }

    /**
     * Called at the start of every updateData, so edits to licenseElem's attributes appear on the
     * next update. Attributes that are absent become empty strings.
     */
    private void parseLicenseElement() {
        product = licenseElem.getAttribute("product");
        type = licenseElem.getAttribute("type");
        component = LicenseUtils.createComponentStr(licenseElem);
        vendor = licenseElem.getAttribute("vendor");
        expiration = licenseElem.getAttribute("expiration");
        licenseIp = licenseElem.getAttribute("ip");
        licensee = licenseElem.getAttribute("licensee");
        max = getLicenseMaxTokens();
    }

    /**
     * @param licenseElem the XML element whose name is 'ef:license'
     * @return the resource name
     */
    private static String createLicenseName(Element licenseElem) {
        // For example, a component string "X" gives the name "license_X".
        return "license" + NAME_SEPARATOR + LicenseUtils.createComponentStr(licenseElem);
    }

    private String getLicenseMaxTokens() {
        // Expects the first child node of the license element to be an element carrying a "max"
        // attribute.
        Element units = (Element) getLicenseElem().getFirstChild();
        return units.getAttribute("max");
    }

    private Double getLicenseTokens() {
        Element units = (Element) getLicenseElem().getFirstChild();
        // The token count is the text of that same first child, parsed as a Double. Text that does
        // not parse throws out of updateData.
        return Double.valueOf(units.getTextContent());
    }

    @Override
    public void updateData() {
        getLog().debug("Updating License data.");
        parseLicenseElement();
        // Parsing must come before this, and the notification check after it, because
        // sendSystemNotifications reads getTokens and getMax.
        tokensDs.setValue(getLicenseTokens());
        sendSystemNotifications();
    }

    private void sendSystemNotifications() {
        // getTokens truncates the stored Double, so 12.7 tokens count as 12.
        int used = getTokens();
        String maxStr = getMax();

        // Three cases skip the check with a log line: no max (blank), a max that is not an
        // integer, and a max of zero or less. The last also rules out division by zero.
        if (StringUtils.isBlank(maxStr)) {
            getLog().debug(String.format("License %s has no max tokens defined, skipping.",
                    getComponent()));
            return;
        }

        int max;
        try {
            max = Integer.parseInt(maxStr.trim());
        }
        catch (NumberFormatException e) {
            getLog().warn(String.format("Cannot parse max tokens '%s' for license %s, skipping.", maxStr,
                    getComponent()));
            return;
        }

        if (max <= 0) {
            getLog().debug(String.format("License %s has max=0, skipping.", getComponent()));
            return;
        }

        // For example, 45 used of max 50 gives 90.0, which is passed as usedPercent.
        double usedPercent = ((double) used / (double) max) * 100.0;
        getLog().debug(String.format("License %s usage: %d/%d (%.1f%%)", getComponent(), used,
                max, usedPercent));
        checkAndNotify(LICENSE_THRESHOLD_KEY, usedPercent,
                String.format("License shortage: %s", getComponent()),
                String.format(
                        "License '%s' (product: %s) has %d of %d tokens in use, which exceeds the configured threshold of %d%%.",
                        getComponent(), getProduct(), used, max,
                        readThreshold(LICENSE_THRESHOLD_KEY)),
                DEDUP_LICENSE + getComponent());
    }

    /**
     * Empty body: the token count is refreshed only from the license element, never from stored
     * data.
     */
    @Override
    public void updateData(FetchData data) {
    }

    /**
     * Builds an ef:license-info element in the RaldaNor namespace. The text is the truncated token
     * count and the attributes are the parsed fields, so updateData must have run first.
     */
    public Node toElem(Document document) {
        Element licenseInfoElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor",
                "ef:license-info");
        licenseInfoElem.setAttribute("product", getProduct());
        licenseInfoElem.setAttribute("type", getType());
        licenseInfoElem.setAttribute("component", getComponent());
        licenseInfoElem.setAttribute("expiration", getExpiration());
        licenseInfoElem.setAttribute("max", getMax());
        licenseInfoElem.setTextContent(getTokens().toString());
        return licenseInfoElem;
    }

    /**
     * The view element is keyed by "license" and the component string instead of the full resource
     * name.
     */
    public Element toHistoricalElem(Document document) {
        Element viewElem = XmlUtils.createViewElem(document, "license", getComponent());
        for (Graph graph : getGraphList()) {
            viewElem.appendChild(graph.toElem(document));
        }
        return viewElem;
    }

    public Integer getTokens() {
        return tokensDs.getValue().intValue();
    }

    public void setTokensDs(DataSource tokensDs) {
        this.tokensDs = tokensDs;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public void setLicenseIp(String licenseIp) {
        this.licenseIp = licenseIp;
    }

    public void setLicensee(String licensee) {
        this.licensee = licensee;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public void setLicenseElem(Element licenseElem) {
        this.licenseElem = licenseElem;
    }

    public DataSource getTokensDs() {
        return tokensDs;
    }

    public String getProduct() {
        return product;
    }

    public String getType() {
        return type;
    }

    public String getComponent() {
        return component;
    }

    public String getVendor() {
        return vendor;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getLicenseIp() {
        return licenseIp;
    }

    public String getLicensee() {
        return licensee;
    }

    public String getMax() {
        return max;
    }

    public Element getLicenseElem() {
        return licenseElem;
    }
}

/*
 * Tracks how many user units one license component has, as a single RRD gauge with a graph per
 * time interval. The resource name is built once from the license element as "users_" followed by
 * the component string. updateData recomputes that component string and sums the units of the
 * element's user owners into the gauge. toElem yields a bare count element, while toHistoricalElem
 * wraps every graph and the count in a view tagged with the component. Values fetched back from
 * the RRD are ignored here.
 */
package com.ef.statistics.resources;

import com.ef.statistics.Configuration;
import com.ef.statistics.LicenseUtils;
import com.ef.statistics.Utils;
import com.ef.statistics.XmlUtils;
import com.ef.statistics.rrd.DataSource;
import com.ef.statistics.rrd.Graph;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.rrd4j.core.FetchData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Users extends AbstractResource
{
    private static final String NAME_SEPARATOR = "_";
    private DataSource loggedDs;
    private static final String LOGGED_COUNT = "loggedCount";
    private static final String LOGGED_COLOR = "48a2e0";
    private Element licenseElem;
    private String licenseComponent;

    public Users(ScriptletEnvironment raldanor, Element licenseElem)
    {
        // The name is computed from the license element before the field is set. The data source
        // list must exist before the graph list, because the graphs use getDsList and the logged
        // gauge's name.
        super(raldanor, createUsersName(licenseElem));
        this.licenseElem = licenseElem;
        initializeDsList();
        initializeGraphList();
    }

    private void initializeDsList()
    {
        loggedDs =
                new DataSource(DataSource.createDsName(getName(), LOGGED_COUNT),
                               LOGGED_COLOR,
                               Configuration.getHeartbeat(getRaldanor())
                                            .intValue());
        // This is the only entry in getDsList, so the graphs below plot just this gauge.
        getDsList().add(loggedDs);
    }

    private void initializeGraphList()
    {
        // One area graph per configured interval, each given the whole data source list.
        for (int timeInterval :
             Configuration.getGraphTimeIntervals(getRaldanor())) {
            Graph usersGraph =
                new Graph(Utils.getStatisticsSpoolerPath(getRaldanor()),
                          getGraphName(getName(), getLoggedDs().getName()),
                          getDsList(), getRaldanor(), timeInterval,
                          Graph.GraphType.AREA);
            usersGraph.setUseIntegerYGrid(true);
            getGraphList().add(usersGraph);
        }

    }

    private Double getLoggedUsersFromLicenseElem()
    {
        // Only the first ef:owner-list element is read; without one the sum stays 0.
        NodeList ownerList =
            getLicenseElem().getElementsByTagName("ef:owner-list");
        double loggedUsers = 0;
        if (ownerList != null && ownerList.item(0) != null) {
            NodeList owners =
                ((Element)ownerList.item(0)).getElementsByTagName("ef:owner");
            for (int i = 0; i < owners.getLength(); i++) {
                Element owner = (Element)owners.item(i);
                // Example: owners typed user/3, group/4 and user/2 give 5.0. A user owner whose
                // units attribute is missing or not numeric makes Double.valueOf throw
                // NumberFormatException.
                if ("user".equals(owner.getAttribute("type"))) {
                    loggedUsers +=
                            Double.valueOf(owner.getAttribute("units"));
                }
            }
        }
        return loggedUsers;
    }

    @Override
    public void updateData()
    {
        getLog().debug("Updating Users data.");
        // licenseComponent stays null until the first update. Recomputing it here lets it follow
        // any license element set through setLicenseElem.
        licenseComponent = LicenseUtils.createComponentStr(licenseElem);
        loggedDs.setValue(getLoggedUsersFromLicenseElem());
    }

    /**
     * Archived values are not read back, so loadLastSample leaves this gauge unchanged.
     */
    @Override
    public void updateData(FetchData data)
    {

    }

    public Node toElem(Document document)
    {
        Element licenseInfoElem =
            document.createElementNS("http://www.raldanor.com/2000/RaldaNor",
                                     "ef:users-info");
        // The text is the gauge value truncated to an int, e.g. 5.0 gives "5".
        licenseInfoElem.setTextContent(getLogged().toString());
        return licenseInfoElem;
    }

    public Element toHistoricalElem(Document document)
    {
        // The view is tagged with the component string, which is null if updateData has not run
        // yet.
        Element itemElem =
            XmlUtils.createViewElem(document, "logged-users",
                                    getLicenseComponent());
        for (Graph graph : getGraphList()) {
            itemElem.appendChild(graph.toElem(document));
        }
        itemElem.appendChild(XmlUtils.createDataItemElem(document, "number",
                                                         "",
                                                         getLogged().toString()));
        return itemElem;
    }

    private static String createUsersName(Element licenseElem)
    {
        return "users" + NAME_SEPARATOR +
                LicenseUtils.createComponentStr(licenseElem);
    }

    public void setLoggedDs(DataSource loggedDs)
    {
        this.loggedDs = loggedDs;
    }

    public void setLicenseElem(Element licenseElem)
    {
        this.licenseElem = licenseElem;
    }

    public Integer getLogged()
    {
        return getLoggedDs().getValue().intValue();
    }

    public Element getLicenseElem()
    {
        return licenseElem;
    }

    public DataSource getLoggedDs()
    {
        return loggedDs;
    }

    public String getLicenseComponent()
    {
        return licenseComponent;
    }

    public void setLicenseComponent(String licenseComponent)
    {
        this.licenseComponent = licenseComponent;
    }
}

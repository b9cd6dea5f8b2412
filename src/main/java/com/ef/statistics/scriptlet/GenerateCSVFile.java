/*
 * Turns the request properties (database, datasource, unit, interval) into CSV text. run first
 * checks that every path built from the database name stays inside the statistics spooler. It then
 * has createXml fetch MAX-consolidated values for the last interval hours from the rrd file and
 * export them as XML, writing to a tmp file and moving it into place. parseXml then reads that XML
 * back into a CSV with a Date column and one column per matching datasource. The XML name comes
 * from getXmlName, so the file createXml writes is the one xmlFilePath points to, as long as
 * dbSelected and timeInterval are unchanged.
 */
package com.ef.statistics.scriptlet;

import com.ef.statistics.Utils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.FetchRequest;
import org.rrd4j.core.RrdDb;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GenerateCSVFile extends AbstractStatsScriptlet {

    private String dbSelected;
    private String dsSelected;
    /**
     * Length of the fetch window in hours; it is part of both the XML file name and the fetch
     * range.
     */
    private final Integer timeInterval;
    private String unit;
    /**
     * Absolute path of the XML file that parseXml reads; it is computed once in the constructor
     * from the spooler path and getXmlName.
     */
    private String xmlFilePath;

    /**
     * Separator between the cells of a row; addCsvString puts it only between cells, never before
     * the first one.
     */
    private static final char CSV_ELEMENT_SEPARATOR = ',';
    private static final char CSV_NEWLINE_SEPARATOR = '\n';

    public GenerateCSVFile(final ScriptletEnvironment raldanor) {
        super(raldanor);
        dbSelected = getProperty("database");
        dsSelected = getProperty("datasource");
        unit = getProperty("unit");
        // Integer.valueOf throws NumberFormatException when the interval property is missing or
        // not numeric, so construction fails before run can be called.
        timeInterval = Integer.valueOf(getProperty("interval"));
        xmlFilePath = Utils.getStatisticsSpoolerPath(raldanor) + File.separator + getXmlName();
    }

    /**
     * Returns the CSV body, or "" when the path check fails; setFileName runs on both branches so
     * the response always has a .csv content name.
     */
    public final String run() {
        if (!isDbInSpooler()) {
            getLog().error("Database (" + getDbSelected() + ") is not located in the statistics spooler.");
            setFileName();
            return "";
        }
        // createXml must come before parseXml, which reads whatever file is at xmlFilePath; if
        // this run produced no file, an XML left by an earlier run is parsed instead.
        createXml();
        setFileName();
        return parseXml();
    }

    /**
     * Checks that the files derived from the selected database stay inside the statistics spooler.
     * @return true if the rrd and xml files resolve inside the statistics spooler.
     */
    private boolean isDbInSpooler() {
        try {
            // The base is made absolute and normalized so that it is compared against the
            // normalized candidates on the same terms.
            Path base = Paths.get(Utils.getStatisticsSpoolerPath(raldanor())).toAbsolutePath().normalize();
            // normalize folds ".." segments, so a database name such as "../x" resolves outside
            // base and fails startsWith. Path.startsWith compares whole name elements, so a
            // sibling directory whose name merely begins with the base name is not accepted.
            Path rrd = base.resolve(getDbSelected() + ".rrd").normalize();
            Path xml = base.resolve(getXmlName()).normalize();
            Path tmp = base.resolve("tmp" + getXmlName()).normalize();
            // All three names derived from the database are checked, including the tmp file that
            // createXml writes first.
            return rrd.startsWith(base) && xml.startsWith(base) && tmp.startsWith(base);
        } catch (java.nio.file.InvalidPathException e) {
            // Thrown for names that cannot form a path on this file system; such input is rejected
            // the same way as an escaping path.
            return false;
        }
    }

    /**
     * This method retrieves data from a RRD db and save content to a xmlFile.
     * The xmlFile is located in the statistics spooler
     */
    private void createXml() {
        String rrdSpoolerPath = Utils.getStatisticsSpoolerPath(raldanor());
        String rrdPath = rrdSpoolerPath + File.separator + getDbSelected() + ".rrd";
        String xmlName = getXmlName();

        // Declared outside the try so that the finally block can close it on every path.
        RrdDb rrdDb = null;
        try {
            // Set input and output path
            Path xmlPath = Paths.get(rrdSpoolerPath, xmlName);
            Path tmpPath = Paths.get(rrdSpoolerPath, "tmp" + xmlName);
            getLog().debug("Creating xml: " + xmlPath);

            // Setup the xml Output
            File file = new File(rrdPath);
            // When the rrd file is missing, nothing is fetched and no tmp file exists, so the move
            // below fails and is only logged at debug level.
            if (file.exists()) {
                // Closed in the finally block.
                rrdDb = RrdDb.getBuilder().setPath(rrdPath).setReadOnly(true).build();

                // Set fetch start and end time
                long fetchInterval = TimeUnit.HOURS.toSeconds(getTimeInterval());
                // The window ends at the database's last archive update rather than the current
                // time, so a database that stopped updating still yields its last interval of
                // data. For example, interval 24 gives 86400 seconds before that update.
                long fetchEnd = rrdDb.getLastArchiveUpdateTime();
                long fetchStart = fetchEnd - fetchInterval;

                // Set fetch request.
                FetchRequest request = rrdDb.createFetchRequest(ConsolFun.MAX, fetchStart, fetchEnd);
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Fetch request:" + request.dump());
                }

                // Fetch data
                FetchData fetchData = request.fetchData();
                getLog().debug("Data fetched (" + fetchData.getRowCount() + " points obtained).");

                // Create XML file.
                File xmlFile = tmpPath.toFile();
                try {
                    // An existing tmp file is reused; FileOutputStream truncates it before the
                    // export is written.
                    if (xmlFile.exists() || xmlFile.createNewFile()) {
                        // Export results to file
                        try (OutputStream os = new FileOutputStream(xmlFile.getAbsoluteFile())) {
                            fetchData.exportXml(os);
                        }
                    } else {
                        getLog().error("It's weird to be here, error creating file (" + xmlFile.getAbsolutePath() + ")");
                    }
                } catch (IOException e) {
                    // The message names the rrd file's path, not the XML file that failed.
                    getLog().error("Error creating file (" + file.getAbsolutePath() + ")", e);
                }
            }
            // Ensure the moving of output in any case.
            try {
                // ATOMIC_MOVE means a reader of xmlPath sees either the old export or the new one,
                // never a partly written file; REPLACE_EXISTING overwrites the old one.
                Files.move(tmpPath, xmlPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                getLog().debug("Moving of (" + tmpPath + ") on (" + xmlPath + ") fails.", e);
            }
        } catch (IOException ex) {
            getLog().debug("RRD xml (" + xmlName + ") creation fails.", ex);
        } finally {
            if (rrdDb != null) {
                try {
                    rrdDb.close();
                } catch (IOException e) {
                    getLog().error("Error closing the RRDb file (" + rrdPath + ")", e);
                }
            }
        }
    }

    private String getXmlName() {
        // For example, database "cpu" with interval 24 gives "cpu_24.xml", and the tmp file is
        // "tmpcpu_24.xml".
        return getDbSelected() + "_" + getTimeInterval() + ".xml";
    }

    /**
     * Parses xml file on xmlFilePath
     * @return a string with parsed xml content
     */
    private String parseXml() {
        getLog().debug("Parsing " + getXmlFilePath() + " file.");
        // sBuffer collects the whole CSV; lineBuffer holds one data row so the row can be dropped
        // after its values are seen.
        StringBuffer sBuffer = new StringBuffer();
        StringBuffer lineBuffer = new StringBuffer();

        // Formats timestamps in the JVM default time zone, with the zone offset written in ISO
        // style by the XXX pattern.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

        try {
            // Disable DOCTYPE parsing.
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any document carrying a DOCTYPE makes parse throw a SAXException, which is caught
            // below, so the method returns what was built so far.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);

            final DocumentBuilder builder = factory.newDocumentBuilder();
            File XML = new File(getXmlFilePath());
            if (XML.exists()) {
                final Document document = builder.parse(XML);
                // The root element is taken to be the document's first child node and is cast to
                // Element.
                final Element root = (Element) document.getFirstChild();
                if (root != null) {

                    List<Integer> dsIndexes = getDataSourceIndexes(root);
                    if (!dsIndexes.isEmpty()) { // at least one datasource selected
                        // The header starts with "Date", so every datasource name added through
                        // addCsvString gets a leading separator.
                        sBuffer.append("Date");
                        NodeList datasources = root.getElementsByTagName("datasources");
                        if (datasources.getLength() != 0 && datasources.item(0) != null) {
                            NodeList dsNameList = ((Element)datasources.item(0)).getElementsByTagName("name");
                            if (dsNameList.getLength() != 0) {
                                for (int dsIndex : dsIndexes) {
                                    if (dsNameList.item(dsIndex) != null) {
                                        // For example, "cpu_mhz.Compute01" becomes "cpu_mhz
                                        // Compute01" here and "Cpu_mhz Compute01" after the first
                                        // letter is capitalized.
                                        String dsName = dsNameList.item(dsIndex).getTextContent().replace('.', ' ');
                                        // Uppercase only the first letter
                                        dsName = Character.toUpperCase(dsName.charAt(0)) + dsName.substring(1);

                                        addCsvString(sBuffer, dsName);
                                        // A unit other than "NONE" is appended to every column
                                        // name, giving for example "Cpu_mhz Compute01 (unit)".
                                        if (!"NONE".equals(getUnit())) {
                                            sBuffer.append(" (").append(getUnit()).append(")");
                                        }
                                    }
                                }
                            } else { printLog("name"); }
                        } else { printLog("datasources"); }
                        // The header line is ended even when the name elements were missing,
                        // leaving a header of just "Date".
                        sBuffer.append(CSV_NEWLINE_SEPARATOR);

                        NodeList data = root.getElementsByTagName("data");
                        if (data.getLength() != 0 && data.item(0) != null) {
                            NodeList rowList = ((Element)data.item(0)).getElementsByTagName("row");
                            if (rowList.getLength() != 0) {
                                for (int i = 0; i < rowList.getLength(); i++) {
                                    Element row = (Element)rowList.item(i);
                                    if (row != null) {
                                        NodeList timestamp = row.getElementsByTagName("timestamp");
                                        if (timestamp.getLength() != 0 && timestamp.item(0) != null) {
                                            // RRD timestamps are in seconds, while
                                            // DateFormat.format takes milliseconds.
                                            long timestampMilli = TimeUnit.SECONDS.toMillis(Long.parseLong(timestamp.item(0).getTextContent()));
                                            lineBuffer.append(dateFormat.format(timestampMilli));
                                        } else { printLog("timestamp"); }

                                        // Declared outside the loop, so after it ends it holds the
                                        // value of the last selected datasource, which the NaN
                                        // check below relies on.
                                        String value = null;
                                        for (int  dsIndex : dsIndexes) {
                                            NodeList values = row.getElementsByTagName("values");
                                            if (values.getLength() != 0 && values.item(0) != null) {
                                                NodeList valueList = ((Element) values.item(0)).getElementsByTagName("v");
                                                // A missing v adds no cell, so that row ends up with
                                                // fewer columns than the header.
                                                if (valueList.getLength() != 0 && valueList.item(dsIndex) != null) {
                                                    value = valueList.item(dsIndex).getTextContent();
                                                    addCsvString(lineBuffer, value);
                                                } else { printLog("v"); }
                                            } else { printLog("values"); }
                                        }
                                        lineBuffer.append(CSV_NEWLINE_SEPARATOR);

                                        // Don't add the line if the last value is NaN
                                        if(!"NaN".equals(value)) {
                                            sBuffer.append(lineBuffer);
                                        }
                                        // Clears the row buffer so the next row starts empty,
                                        // which also means its first cell gets no separator.
                                        lineBuffer.setLength(0);
                                    } else { printLog("row"); }
                                }
                            } else { printLog("row"); }
                        } else { printLog("data"); }
                    } else {
                        getLog().error("Error getting datasources from " + getXmlFilePath() + " file. Datasource number is 0.");
                    }
                } else { printLog("fetch_data"); }
            } else {
                getLog().error(getXmlFilePath() + " file not exists.");
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            getLog().error("Error on " + getXmlFilePath() + " parsing.", e);
        }

        return sBuffer.toString();
    }

    /**
     * Returns the list with all selected datasources indexes.
     * Example: if a user select 'cpu_mhz.Compute01' this method returns [12] because this datasource has index 12,
     * if a user selects 'cpu_mhz' this method returns [0, 1, 2, ..] because this datasources has more than one index.
     * @param root
     * @return an {@code ArrayList<Integer>} with all selected datasource indexes.
     */
    private List<Integer> getDataSourceIndexes(Element root) {
        // Indexes are collected in document order, which is the column order used for both the
        // header and the data rows.
        List<Integer> dsIndexes = new ArrayList<>();
        NodeList dataSources = root.getElementsByTagName("datasources");
        if (dataSources.getLength() != 0 && dataSources.item(0) != null) {
            NodeList dsList = ((Element)dataSources.item(0)).getElementsByTagName("name");
            if (dsList.getLength() != 0) {
                for (int i = 0; i < dsList.getLength(); i++) {
                    // This is a substring match: "cpu" selects both "cpu_mhz.X" and "cpu_usage.Y",
                    // and an empty selection matches every datasource.
                    if (dsList.item(i).getTextContent().contains(getDsSelected())) {
                        dsIndexes.add(i);
                        getLog().debug("Datasource " + getDsSelected() + " has index = " + i + ".");
                    }
                }
            } else { printLog("datasource"); }
        } else { printLog("datasources"); }
        return dsIndexes;
    }

    /**
     * Add the {@code text} to the {@code csvStringBuffer} with separator {@code CSV_ELEMENT_SEPARATOR}.
     * This method doesn't add separator if {@code csvStringBuffer} is empty.
     * @param csvStringBuffer a string builder that can be modified.
     * @param text added without any changes.
     */
    private void addCsvString(StringBuffer csvStringBuffer, String text) {
        // A row whose timestamp is missing starts with an empty buffer, so its first value is
        // written with no leading separator and shifts into the Date column.
        if (csvStringBuffer.length() != 0) {
            csvStringBuffer.append(CSV_ELEMENT_SEPARATOR);
        }
        csvStringBuffer.append(text);
    }

    private void setFileName() {
        // Reads the raw datasource property, so setDsSelected has no effect on the name; for
        // example, "cpu_mhz" gives "cpu_mhz.csv".
        String name = getProperty("datasource") + ".csv";
        raldanor().getResponseProperties().setContentName(name);
    }

    /**
     * Logs an error about a tag missing from the xml tree.
     * @param tagName name of element not found on xml tree.
     */
    private void printLog(String tagName) {
        // Uses the xmlFilePath field directly, the same path that parseXml parses.
        getLog().error("Error getting <" + tagName + "> element from (" + xmlFilePath + ") file.");
    }

    // GETTER & SETTER

    public int getTimeInterval() {
        // Unboxes the Integer parsed in the constructor, which is never null once construction has
        // succeeded.
        return timeInterval;
    }

    public void setDbSelected(String dbSelected) {
        this.dbSelected = dbSelected;
    }

    public String getDbSelected() {
        return dbSelected;
    }

    public void setDsSelected(String dsSelected) {
        this.dsSelected = dsSelected;
    }

    public String getDsSelected() {
        return dsSelected;
    }

    public String getUnit() {
        return unit;
    }

    public void setXmlFilePath(String xmlFilePath) {
        this.xmlFilePath = xmlFilePath;
    }

    public String getXmlFilePath() {
        return xmlFilePath;
    }

}

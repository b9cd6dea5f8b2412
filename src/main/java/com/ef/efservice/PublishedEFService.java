/*
 * Points the base class at the published folder and adds unpublishing, which deletes that file. It
 * also adds static helpers that work per plug-in rather than per service: locating the folder and
 * parsing every published service XML in it. The static methods take the data root as an argument
 * instead of reading it from a scriptlet environment.
 */
package com.ef.efservice;

import com.ef.XMLUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The published form of a service: services/published/&lt;id&gt;.xml of the plug-in. The
 * ef:service-provider elements of an SDF expand to the published services of their plug-in.
 */
public class PublishedEFService extends AbstractEFService {

    /**
     * Shared by the constructor and getPublishedFolder so both resolve to the same folder.
     */
    private static final String FOLDER = "published";

    public PublishedEFService(final String serviceId, final String plugin, final ScriptletEnvironment raldanor)
            throws EFErrorException {
        super(serviceId, plugin, raldanor, FOLDER);
    }

    /**
     * @return true if the published form was deleted, false if there is none or it could not be deleted
     */
    public boolean unpublish() {
        // Only the published file goes; the catalog entry stays, so the status becomes
        // UNPUBLISHED.
        return getFile().delete();
    }

    /**
     * Reads the published services of a plug-in, in the order of their file names. A published form
     * that cannot be read is logged and left out.
     *
     * @param dataRoot the EF_DATA_ROOT folder
     * @param plugin the plug-in
     * @return the ef:service elements of the published services
     */
    public static List<Element> getPublishedServices(final String dataRoot, final String plugin) {
        final List<Element> services = new ArrayList<Element>();
        // listFiles gives null when the folder is missing or cannot be read, which is handled
        // below as no services.
        final File[] files = getPublishedFolder(dataRoot, plugin).listFiles((dir, name) -> name.endsWith(".xml"));
        if (files != null) {
            // File order compares path names, and all files share one folder, so this sorts by
            // file name, e.g. a.xml before b.xml; listFiles itself promises no order.
            Arrays.sort(files);
            for (File file : files) {
                try {
                    services.add(XMLUtils.parseAsDocument(file).getDocumentElement());
                } catch (Exception e) {
                    // One unreadable file is logged with its cause and skipped, so the others are
                    // still returned.
                    getLog().error("Unable to read published service (" + file + ")", e);
                }
            }
        }
        return services;
    }

    /**
     * @return the folder of the published services of the plug-in
     */
    public static File getPublishedFolder(final String dataRoot, final String plugin) {
        return getFolder(dataRoot, plugin, FOLDER).toFile();
    }

    private static Log getLog() {
        return LogFactory.getLog(PublishedEFService.class);
    }
}

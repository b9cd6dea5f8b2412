/*
 * Base of the catalog and published forms of a service. The constructor turns the data root from
 * the scriptlet environment, the plug-in, a folder name and the service id into one normalized
 * file path, refusing any pair that would place the file elsewhere. Subclasses reach the id and
 * file through the final getters and parse the file with read, which wraps every failure in
 * EFErrorException. The file need not exist when the object is built.
 */
package com.ef.efservice;

import com.ef.XMLUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.w3c.dom.Element;

/**
 * A service of a plug-in, kept as a file holding its ef:service element under
 * $EF_DATA_ROOT/plugins/&lt;plugin&gt;/services: the catalog entry in catalog/&lt;id&gt;.xml and,
 * while the service is published, its published form in published/&lt;id&gt;.xml.
 */
public abstract class AbstractEFService {

    /** Status of a catalog service, told by its published form. */
    public enum ServiceStatus {
        /** No published form. */
        UNPUBLISHED,
        /** The published form holds a service. */
        PUBLISHED,
        /** The published form cannot be read. */
        ERROR
    }

    private final String serviceId;

    private final File file;

    protected AbstractEFService(final String serviceId, final String plugin, final ScriptletEnvironment raldanor,
            final String folder) throws EFErrorException {
        final String dataRoot = raldanor.getEnvironment().getProperty("EF_DATA_ROOT");
        final Path dir = getFolder(dataRoot, plugin, folder);
        // normalize removes . and .. segments, so an id such as ../x would move the file out of
        // the folder; the check below catches it.
        final Path path = dir.resolve(serviceId + ".xml").normalize();
        // The folder, which holds the plug-in name, must stay under dataRoot/plugins, and the file
        // must sit directly in it; e.g. id a/b gives .../catalog/a/b.xml, whose parent is
        // .../catalog/a, so it is refused.
        if (!dir.startsWith(Paths.get(dataRoot, "plugins").normalize()) || !dir.equals(path.getParent())) {
            throw new EFErrorException("Service Manager Error", "Service (" + serviceId + ") of plugin (" + plugin
                    + ") is not a valid service.");
        }
        this.serviceId = serviceId;
        this.file = path.toFile();
    }

    /**
     * @return the folder holding the services of the plug-in in the given form (catalog or published)
     */
    static Path getFolder(final String dataRoot, final String plugin, final String folder) {
        return Paths.get(dataRoot, "plugins", plugin, "services", folder).normalize();
    }

    protected final String getServiceId() {
        return serviceId;
    }

    protected final File getFile() {
        return file;
    }

    /**
     * @return the ef:service element of the file
     * @throws EFErrorException if the file cannot be read
     */
    protected final Element read() throws EFErrorException {
        try {
            // Parsed anew on every call; nothing is cached.
            return XMLUtils.parseAsDocument(file).getDocumentElement();
        } catch (Exception e) {
            // Every failure, a missing file included, is reported with its message only.
            throw new EFErrorException("Service Manager Error", "Unable to read service (" + serviceId + ").",
                    e.getMessage());
        }
    }
}

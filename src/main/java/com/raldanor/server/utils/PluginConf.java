/*
 * Builds the Properties of a named plugin by reading every .efconf file from two directories: the
 * plugin's own conf directory under the EF root, then the plugin's directory under the EF
 * configuration root. Each directory's files are sorted by name, ignoring case, and all files are
 * loaded into one Properties object in that order. A later file overrides keys set by an earlier
 * one. A missing directory adds no files, and a file that fails to load is logged and skipped.
 */
package com.raldanor.server.utils;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class PluginConf {

    private final String pluginName;

    public PluginConf(final String pluginName) {
	this.pluginName = pluginName;
    }

    /**
     * Obtain the plugin properties
     * 
     * @return plugin properties
     */
    public Properties getProperties() {
	// The files are read again on every call; nothing is cached.
	return getProperties(pluginName);
    }

    /**
     * Reads the configuration files of a plugin
     * 
     * @param pluginName
     *            name of the plugin whose configurations have to be read
     * @return the plugin properties
     */
    private static Properties getProperties(final String pluginName) {
	final FileFilter fileFilter = new SuffixFileFilter(".efconf");
	// Reads from <EF root>/plugins/<pluginName>/conf.
	final List<File> staticConfFiles = filterFiles(fileFilter, new File(
	// Get static into the plugin
		Utils.getEfRoot() + "/plugins/" + pluginName, "conf"));
	// Reads from <EF conf root>/plugins/<pluginName>.
	final List<File> confFiles = filterFiles(fileFilter, new File(
	// Get EF configuration file plugin directory
		Utils.getEfConfRoot() + "/plugins", pluginName));

	final List<File> efconfFiles = new ArrayList<File>();
	// static configuration have low precedence
	efconfFiles.addAll(staticConfFiles);
	// Properties.load replaces existing keys, so a key in the conf-root files wins over the same
	// key in the plugin's static files. Within one directory, b.efconf wins over a.efconf.
	efconfFiles.addAll(confFiles);

	final Properties properties = new Properties();
	for (final File confFile : efconfFiles) {
	    try {
		final FileInputStream inStream = new FileInputStream(confFile);
		try {
		    properties.load(inStream);
		} finally {
		    if (inStream != null) {
			inStream.close();
		    }
		}
	    } catch (final IOException e) {
		// An IOException on one file does not stop the loop; the remaining files are still loaded.
		getStaticLog().error("Unable to load (" + confFile.getAbsolutePath() + ").", e);
	    }
	}
	return properties;
    }

    private static Log getStaticLog() {
	return LogFactory.getLog(PluginConf.class);
    }

    private static List<File> filterFiles(final FileFilter fileFilter, final File dir) {
	// File.listFiles returns null when the path is missing, is not a directory, or cannot be read.
	// Such a directory yields an empty list.
	final File[] listFiles = dir.listFiles(fileFilter);
	List<File> efConfFiles;
	if (listFiles != null) {
	    efConfFiles = Arrays.asList(listFiles);
	    // Sorting the array-backed list in place fixes the load order, and so the override order,
	    // regardless of how the file system lists files.
	    Collections.sort(efConfFiles, NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
	} else {
	    efConfFiles = Collections.emptyList();
	}
	return efConfFiles;
    }

}

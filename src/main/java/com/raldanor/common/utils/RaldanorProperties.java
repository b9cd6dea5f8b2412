package com.raldanor.common.utils;

import com.raldanor.common.utils.sources.Source;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * An object that is able to load properties from a Source and expands the
 * loaded properties with a dynamic resolution that will replace the ${prop}
 * values with the corresponding loaded property or with the corresponding
 * extra property if no loaded property has been found for the given prop.
 */
public class RaldanorProperties {

	/** An empty Properties object used to avoid null properties */
	private final static Properties EMPTY_PROPS = new Properties();

	/** The loaded properties */
	private final Properties properties = new Properties();

	/** True if the system properties should be included by default */
	private final boolean loadSystemProperties;

	/** The properties source */
	private Source source;

	public RaldanorProperties() {
		this(true);
	}

	public RaldanorProperties(final boolean loadSystemProperties) {
		this.loadSystemProperties = loadSystemProperties;
		// Seeds the system properties, when enabled, before any source is set.
		loadSystemProperties();
	}

	/**
	 * Set the properties value source to be used to retrieve properties
	 * 
	 * @param source
	 *            The Source to be used to retrieve the properties from
	 * @throws IOException
	 *             if an I/O error occurred during the properties loading
	 */
	void setSource(final Source source) throws IOException {
		if (source == null) {
			throw new IllegalArgumentException("Null Source");
		}
		this.source = source;
		loadProperties();
	}

	/** Include the system properties in the found properties object */
	private void loadSystemProperties() {
		if (this.loadSystemProperties) {
			this.properties.putAll(System.getProperties());
		}
	}

	/** Loads the properties from the current source */
	private void loadProperties() throws IOException {
		// Clearing first drops keys removed from the source; system properties go in after the
		// file, so they win on equal keys.
		this.properties.clear();
		final InputStream inputStream = this.source.getInputStream();
		try {
			this.properties.load(inputStream);
			loadSystemProperties();
		} finally {
			// The stream is closed even when loading fails.
			inputStream.close();
		}
	}

	/**
	 * Gets the specified property. If the property is not found it will return
	 * null. If the property contains ${prop} or $(prop) the result will be
	 * equal to the corresponding substitution of the ${prop} or $(prop) with
	 * the value of the corresponding property that will be looked for in the
	 * currently loaded properties (including the system properties, if
	 * enabled).
	 * 
	 * @param key
	 *            The property key to be returned
	 * @return The related property value, null if not found
	 */
	public String getProperty(final String key) {
		// EMPTY_PROPS is compared by identity below to mean no extra properties were given.
		return getProperty(key, EMPTY_PROPS);
	}

	public synchronized String getProperty(final String key, final Properties extra) {
		// Ensures the requested Properties will be up to date and readily
		// loaded
		reloadPropertiesIfNeeded();
		if (key == null) {
			return null;
		}
		String tmpKey = key;
		// A plain key is looked up; when missing it gives null only without extras, else the key
		// itself comes back.
		if (!key.contains("${") && !key.contains("$(")) {
			tmpKey = this.properties.getProperty(key, key);
			if (key.equals(tmpKey) && extra == EMPTY_PROPS) {
				return null;
			}
		}
		// $( placeholders are expanded first, then ${.
		return expandUsingDelimiter("${", '}', expandUsingDelimiter("$(", ')', tmpKey, extra), extra);
	}

	/**
	 * Gets the specified property. If the property is not found it will return
	 * the default value that is given as parameter of the method.
	 * 
	 * @param key
	 *            The property key to be returned
	 * @return The related property value, defaultValue if not found
	 */
	public String getProperty(final String key, final String defaultValue) {
		return getProperty(key, defaultValue, EMPTY_PROPS);
	}

	public String getProperty(final String key, final String defaultValue, final Properties extra) {
		String value = getProperty(key, extra);
		// A value equal to the key counts as unresolved.
		if (value == null || value.equals(key)) {
			value = defaultValue;
		}
		return value;
	}

	public synchronized Iterable<String> propertyNames() {
		reloadPropertiesIfNeeded();
		return this.properties.stringPropertyNames();
	}

	private void reloadPropertiesIfNeeded() {
		if (this.source != null && this.source.wasModified()) {
			// loadProperties clears the map first, so the backup restores it when reading fails.
			final Properties backupProperties = new Properties();
			backupProperties.putAll(this.properties);
			try {
				loadProperties();
			} catch (final IOException e) {
				this.properties.putAll(backupProperties);
			}
		}
	}

	/**
	 * Expand the property value if it has the start-end pattern
	 */
	private String expandUsingDelimiter(final String start, final char end, final String value,
			final Properties extra) {

		if (value == null) {
			return null;
		}

		int p = value.indexOf(start, 0);
		if (p == -1) {
			return value;
		}

		final StringBuilder sb = new StringBuilder(value.length());
		final int max = value.length();
		int i = 0;
		while (p < max) {
			if (p > i) {
				sb.append(value.substring(i, p));
				i = p;
			}
			int pe = p;
			while (pe < max && value.charAt(pe) != end) {
				pe++;
			}
			// An unterminated placeholder is copied as is and ends the scan.
			if (pe == max) {
				sb.append(value.substring(p, pe));
				break;
			}

			final String prop = value.substring(p + start.length(), pe);
			// ${/} yields the platform's file separator.
			if (prop.equals("/")) {
				sb.append(File.separatorChar);
			} else {
				String val = this.properties.getProperty(prop, prop);
				if (val.equals(prop)) {

					val = extra.getProperty(prop, prop);
					// Loaded properties win over extras; an unresolved placeholder stays literal,
					// e.g. ${x} stays ${x}.
					if (val.equals(prop)) {
						sb.append(start);
						sb.append(val);
						sb.append(end);
					} else {
						sb.append(val);
					}
				} else {
					sb.append(val);
				}
			}

			i = pe + 1;
			p = value.indexOf(start, i);
			if (p == -1) {
				if (i < max) {
					sb.append(value.substring(i, max));
				}
				break;
			}
		}

		final String result = sb.toString();
		// Recurses to expand placeholders introduced by substituted values; stops once a pass
		// changes nothing.
		if (result.contains(start) && !result.equals(value)) {
			return expandUsingDelimiter(start, end, result, extra);
		}
		return result;
	}
}

/*
 * Wraps a parsed user agent and exposes its browser and operating system details as lower-cased
 * strings, mainly so writeTo can copy them into a Properties object under the ef.browser keys plus
 * two legacy keys. Each accessor reads the wrapped agent on every call, so equals, hashCode and
 * toString all derive from the same seven values.
 */
package com.raldanor.server.browser;

import java.util.Properties;

import net.sf.uadetector.ReadableUserAgent;
import net.sf.uadetector.UserAgentType;

public class BrowserInfo {

    public static final String OLDNAME = "browser";
    public static final String OLDVERSION = "browserVersion";
    public static final String NAME = "ef.browser.name";
    public static final String VERSION = "ef.browser.version";
    public static final String OS = "ef.browser.os";
    public static final String OSFAMILY = "ef.browser.os.family";
    public static final String OSVERSION = "ef.browser.os.version";
    public static final String PRODUCER = "ef.browser.producer";
    public static final String TYPE = "ef.browser.type";

    private final ReadableUserAgent uAgent;

    public BrowserInfo(final ReadableUserAgent uAgent) {
        this.uAgent = uAgent;
    }

    public String name() {
        return this.uAgent.getName().toLowerCase();
    }

    /**
     * Maps the lower-cased name to a legacy label for the old browser property: firefox becomes
     * mozilla and ie becomes msie. Five listed names pass through unchanged, and any other name,
     * such as chrome, yields unknown.
     */
    public String nameCompat() {
        String compatibleName;

        if (name().equals("firefox")) {
            compatibleName = "mozilla";
        } else if (name().equals("ie")) {
            compatibleName = "msie";
        } else if (name().equals("konqueror") || name().equals("safari") || name().equals("omniweb") || name().equals("webtv") || name().equals("icab")) {
            compatibleName = name();
        } else {
            compatibleName = "unknown";
        }
        return compatibleName;
    }

    public String version() {
        return this.uAgent.getVersionNumber().toVersionString().toLowerCase();
    }

    public String majorVersion(){
        // Unlike most other accessors, this value is returned as the library gives it, without
        // lower-casing.
        return this.uAgent.getVersionNumber().getMajor();
    }

    public String versionCompat() {
        String compatibleVersion;
        // An empty version string becomes 0, so the legacy version written from here is never
        // empty.
        if (version().isEmpty()) {
            compatibleVersion = "0";
        } else {
            compatibleVersion = version();
        }
        return compatibleVersion;
    }

    public String os() {
        return this.uAgent.getOperatingSystem().getName().toLowerCase();
    }

    public String osFamily() {
        return this.uAgent.getOperatingSystem().getFamilyName().toLowerCase();
    }

    public String osVersion() {
        return this.uAgent.getOperatingSystem().getVersionNumber().toVersionString().toLowerCase();
    }

	public String producer() {
		return this.uAgent.getProducer().toLowerCase();
	}
	
	public String family() {
        // Returns the enum constant name as is, not lower-cased, and takes no part in equals or
        // hashCode.
        return this.uAgent.getFamily().name();
    }

	public String type() {
		return this.uAgent.getTypeName().toLowerCase();
	}

	/**
	 * @return true unless the user agent is a desktop or mobile browser (a library, a robot, an
	 *         unknown agent and so on)
	 */
	public boolean isNotBrowser() {
		return this.uAgent.getType() != UserAgentType.BROWSER
				&& this.uAgent.getType() != UserAgentType.MOBILE_BROWSER;
	}

    @Override
    public String toString() {
        return "BrowserInfo[name=" + name() +
                ", version=" + version() +
                ", os=" + os() +
                ", os family=" + osFamily() +
                ", os version=" + osVersion() +
                ", producer=" + producer() +
				", type=" + type() +
                "]";
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this)
            return true;

        if (!(obj instanceof BrowserInfo))
            return false;

        BrowserInfo bi = (BrowserInfo) obj;

        // Two instances are equal when all seven values that writeTo stores under the ef keys
        // match; family and majorVersion are ignored.
        return name().equals(bi.name()) &&
                version().equals(bi.version()) &&
                os().equals(bi.os()) &&
                osFamily().equals(bi.osFamily()) &&
                osVersion().equals(bi.osVersion()) &&
                producer().equals(bi.producer()) &&
				type().equals(bi.type());
    }

    @Override
    public int hashCode() {
        // Sums the hash codes of the same seven values that equals compares, so equal instances
        // get equal hashes; int overflow in the sum simply wraps.
        return name().hashCode() + version().hashCode() + os().hashCode() + osFamily().hashCode() + osVersion().hashCode() + producer().hashCode() + type().hashCode();
    }

    public void writeTo(final Properties properties) {
        // A null target is silently ignored.
        if (properties == null) {
            return;
        }

        // also writes the legacy properties "browser" and "browserVersion" next to the "ef.*" ones
        writeToCompatibilityMode(properties);

        // Each key is set only when absent, so values the caller placed beforehand are kept; for
        // example, a preset ef.browser.os stays while the other keys are filled in.
        if (properties.getProperty(NAME) == null) {
            properties.setProperty(NAME, name());
        }

        if (properties.getProperty(VERSION) == null) {
            properties.setProperty(VERSION, version());
        }

        if (properties.getProperty(OS) == null) {
            properties.setProperty(OS, os());
        }

        if (properties.getProperty(OSFAMILY) == null) {
            properties.setProperty(OSFAMILY, osFamily());
        }

        if (properties.getProperty(OSVERSION) == null) {
            properties.setProperty(OSVERSION, osVersion());
        }

		 if (properties.getProperty(PRODUCER) == null) {
            properties.setProperty(PRODUCER, producer());
        }

		if (properties.getProperty(TYPE) == null) {
            properties.setProperty(TYPE, type());
        }
    }

    private void writeToCompatibilityMode(final Properties properties) {
        // The legacy keys follow the same set-only-if-absent rule, using the compatibility name
        // and version.
        if (properties.getProperty(OLDNAME) == null) {
            properties.setProperty(OLDNAME, nameCompat());
        }

        if (properties.getProperty(OLDVERSION) == null) {
            properties.setProperty(OLDVERSION, versionCompat());
        }
    }
}

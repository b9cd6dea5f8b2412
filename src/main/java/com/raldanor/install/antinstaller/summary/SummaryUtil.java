/*
 * Turns the installer's answers into summary lines. getProperties copies the output fields of
 * every page into one Properties map, keyed by each field's property name, and the add and fill
 * methods read that map and write titled sections to a LineBuilder. fillTypicalBundleProperties is
 * the entry point the bundle generators call. A property read without a default reaches addLine as
 * null.
 */
package com.raldanor.install.antinstaller.summary;

import java.util.Properties;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.input.ConditionalField;
import org.tp23.antinstaller.input.InputField;
import org.tp23.antinstaller.input.OutputField;
import org.tp23.antinstaller.input.SecretPropertyField;
import org.tp23.antinstaller.page.Page;

public class SummaryUtil {

    /**
     * All pages write into the same map, so when two fields share a property name, the later
     * page's value overwrites the earlier one.
     */
    public static Properties getProperties(final InstallerContext ctx) {
        final Properties props = new Properties();

        final Page[] pages = ctx.getInstaller().getPages();
        for (Page page : pages) {
            retrieveProperties(page.getOutputField(), props);
        }

        return props;
    }

    /**
     * Recurses into conditional fields so their nested inputs are collected as well. Fields that
     * are not secret, conditional or input fields are skipped.
     */
    private static void retrieveProperties(final OutputField[] fields, final Properties props) {
        for (OutputField outputField : fields) {
            if (outputField instanceof SecretPropertyField) {
                final InputField field = (InputField) outputField;
                final String result = field.getInputResult();
                // A null input result is stored as an empty string because Properties, being a
                // Hashtable, rejects null values.
                props.put(field.getProperty(), (result == null ? "" : result));
            } else if (outputField instanceof ConditionalField) {
                final ConditionalField confField = (ConditionalField) outputField;
                retrieveProperties(confField.getFields(), props);
            } else if (outputField instanceof InputField) {
                final InputField field = (InputField) outputField;
                final String result = field.getInputResult();
                props.put(field.getProperty(), (result == null ? "" : result));
            }
        }
    }

    public static void addTomcatConfiguration(final LineBuilder lineBuilder, final Properties props) {
        lineBuilder.addTitle("Apache Tomcat Configuration")
                   .addLine("- Tomcat User", props.getProperty("kernel.ef.tomcat.user"));
        lineBuilder.addLine("- RaldaNor Context", props.getProperty("kernel.ef.root.context"));
        final String httpsEnabled = props.getProperty("kernel.server.tomcat.https", "");
        final String value = props.getProperty("default.auth.mgr", "");
        // HTTPS is shown when the https flag parses as true or when certificate authentication is
        // chosen. For example, https=false with default.auth.mgr=certificate still shows the HTTPS
        // port. parseBoolean ignores case and treats anything but "true", including the empty
        // default, as false.
        if (Boolean.parseBoolean(httpsEnabled) || value.equals("certificate")) {
            lineBuilder.addLine("- HTTPS Port", props.getProperty("kernel.tomcat.https.port"));
        } else {
            lineBuilder.addLine("- HTTP Port", props.getProperty("kernel.tomcat.port"));
        }
        lineBuilder.addLine("- Shutdown Port", props.getProperty("kernel.tomcat.shutdown.port"));
    }

    /**
     * Used for the agent and server-agent types. It shares kernel.agent.rmi.port with the default
     * agent section.
     */
    public static void addAgentConfiguration(final LineBuilder lineBuilder, final Properties props) {
        lineBuilder.addTitle("RaldaNor Agent Configuration")
                   .addLine("- RMI Registry Port", props.getProperty("kernel.agent.rmi.port"))
                   .addLine("- Agent Port", props.getProperty("kernel.agent.rmi.bind.port"));
    }

    public static void addDefaultAgentConfiguration(final LineBuilder lineBuilder, final Properties props) {
        lineBuilder.addTitle("Default Agent Configuration")
                   .addLine("- Agent Host", props.getProperty("kernel.agent.host"))
                   .addLine("- RMI Registry Port", props.getProperty("kernel.agent.rmi.port"));
    }

    /**
     * The first empty line separates this block from the caller's earlier output, and the second
     * keeps the authentication line apart from the installation sections.
     */
    public static void fillTypicalBundleProperties(final LineBuilder lineBuilder, final Properties props) {
        lineBuilder.addEmptyLine();

        SummaryUtil.addInstallationType(lineBuilder, props);
        lineBuilder.addEmptyLine();

        // Authentication Manager
        SummaryUtil.addAuthenticationManager(lineBuilder, props);
    }

    /**
     * Matching is case-sensitive, so "LDAP" matches nothing. An unknown or empty value writes no
     * authentication line at all.
     */
    public static void addAuthenticationManager(LineBuilder lineBuilder, Properties props) {
        final String value = props.getProperty("default.auth.mgr", "");
        if (value.equals("os"))
        	lineBuilder.addLine("Default Authentication Manager", "Operating System");
        else if (value.equals("pam"))
        	lineBuilder.addLine("Default Authentication Manager", "PAM");
        else if (value.equals("http"))
        	lineBuilder.addLine("Default Authentication Manager", "HTTP Basic Authentication");
        else if (value.equals("ldap"))
        	lineBuilder.addLine("Default Authentication Manager", "LDAP");
        else if (value.equals("activedirectory"))
        	lineBuilder.addLine("Default Authentication Manager", "ActiveDirectory");
        else if (value.equals("certificate"))
        	lineBuilder.addLine("Default Authentication Manager", "Certificate");
    }

	/**
	 * Writes the component sections first, then the optional enterprise server, database and
	 * start-at-boot blocks, each followed by an empty line.
	 */
	public static void addInstallationType(final LineBuilder lineBuilder, final Properties props) {
		// RaldaNor configuration
		final String value = props.getProperty("kernel.installation-type", "server-agent");
		// A missing type defaults to server-agent, but any other unrecognised value writes no
		// component section at all. For example, "Agent" with a capital letter matches none of the
		// three branches.
		if (value.equals("agent")) {
			lineBuilder.addLine("RaldaNor Component", "Agent").addEmptyLine();
			addAgentConfiguration(lineBuilder, props);
			lineBuilder.addEmptyLine();
		} else if (value.equals("server")) {
			lineBuilder.addLine("RaldaNor Component", "Server").addEmptyLine();
			addTomcatConfiguration(lineBuilder, props);
			lineBuilder.addEmptyLine();
			addDefaultAgentConfiguration(lineBuilder, props);
			lineBuilder.addEmptyLine();
		} else if (value.equals("server-agent")) {
			lineBuilder.addLine("RaldaNor Components", "Server and Agent").addEmptyLine();
			addTomcatConfiguration(lineBuilder, props);
			lineBuilder.addEmptyLine();
			addAgentConfiguration(lineBuilder, props);
			lineBuilder.addEmptyLine();
		}

		// Enterprise Servers
		final String enterpriseServers = props.getProperty("kernel.ef.enterprise.tcp.servers", "");
		if (!enterpriseServers.isEmpty()) {
			lineBuilder.addLine("Enterprise Servers", enterpriseServers).addEmptyLine();
		}

		final String db = props.getProperty("kernel.ef.db", "");
		if (!db.isEmpty()) {
			lineBuilder.addTitle("Database Configuration");
			final String dbUrl = props.getProperty("kernel.ef.db.url", "");
			final String dbAdminName = props.getProperty("kernel.ef.db.admin.name", "");
			// Derby always shows its port, even when it is empty, and shows the URL and
			// administrator only when they are present. Any other database always shows both,
			// possibly as empty values.
			if ("derby".equals(db)) {
				final String dbPort = props.getProperty("kernel.ef.derby.db.port", "");
				lineBuilder.addLine("- Derby Port", dbPort);
				if (!dbUrl.isEmpty())
					lineBuilder.addLine("- Derby JDBC URL", dbUrl);
				if (!dbAdminName.isEmpty())
					lineBuilder.addLine("- Derby Administrator", dbAdminName);
			} else {
				lineBuilder.addLine("- DB JDBC URL", dbUrl).addLine("- DB Administrator", dbAdminName);
			}
			lineBuilder.addEmptyLine();
		}

		final String startAtBoot = props.getProperty("kernel.start_raldanor_at_boot", "");
		if (!startAtBoot.isEmpty()) {
			// Any set value other than "true", such as "no" or "1", prints No. The line is omitted
			// only when the value is empty or absent.
			if (Boolean.parseBoolean(startAtBoot)) {
				lineBuilder.addLine("Start at boot", "Yes");
			} else {
				lineBuilder.addLine("Start at boot", "No");
			}
			lineBuilder.addEmptyLine();
		}
	}
}

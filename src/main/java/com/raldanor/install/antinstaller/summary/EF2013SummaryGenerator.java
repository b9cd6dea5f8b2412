/*
 * Builds the summary text from the installer's answers. generate(ctx) merges the result container
 * properties with those from SummaryUtil. It then adds the common bundle lines and one section per
 * job manager listed in ef.jobmanager. Subclasses only choose the LineBuilder, so the same content
 * comes out as HTML or as plain text.
 */
package com.raldanor.install.antinstaller.summary;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.page.SummaryContentGenerator;

public abstract class EF2013SummaryGenerator implements SummaryContentGenerator {

    public String generate(final InstallerContext ctx) {
        return generate(getAllProperties(ctx));
    }

    private Properties getAllProperties(final InstallerContext ctx) {
        final Properties merged = new Properties();

        final Map<String, String> allProperties = ctx.getInstaller().getResultContainer().getAllProperties();
        for (final String key : allProperties.keySet()) {
            merged.setProperty(key, allProperties.get(key));
        }

        // These are copied second, so on a key present in both sources the SummaryUtil value wins.
        final Properties basic = SummaryUtil.getProperties(ctx);
        for (final String key : basic.stringPropertyNames()) {
            merged.setProperty(key, basic.getProperty(key));
        }
        return merged;
    }

    String generate(final Properties props) {
        final LineBuilder lineBuilder = getLineBuilder();
        SummaryUtil.fillTypicalBundleProperties(lineBuilder, props);

        final String jobmanagerString = props.getProperty("ef.jobmanager");
        final Set<String> jobmanagerSet = new HashSet<String>();
        // ef.jobmanager is a comma list and each token is trimmed. For example, "lsf, slurm" gives
        // the set {lsf, slurm} and adds two sections. Matching below is exact and case-sensitive,
        // and a missing or blank value adds no section.
        if (jobmanagerString != null && !jobmanagerString.trim().isEmpty()) {
            for (final String jobmanager : jobmanagerString.split(",")) {
                jobmanagerSet.add(jobmanager.trim());
            }
        }

        if (jobmanagerSet.contains("lsf")) {
            addProperty(props, lineBuilder, "LSF Profile File", "lsf.profile.file");
        }

        if (jobmanagerSet.contains("sge")) {
            addProperty(props, lineBuilder, "SGE Profile File", "sge.profile.file");
        }

        if (jobmanagerSet.contains("pbs")) {
            addProperty(props, lineBuilder, "PBS binaries path", "pbs.binaries.path");
        }

        if (jobmanagerSet.contains("torque")) {
            addProperty(props, lineBuilder, "Torque binaries path", "torque.binaries.path");
        }

        if (jobmanagerSet.contains("slurm")) {
            addProperty(props, lineBuilder, "Slurm binaries path", "slurm.binaries.path");
        }

        if (jobmanagerSet.contains("moabws")) {
            // Only the host is checked. Port and username are appended as they come, giving a line
            // shaped like host:port as user.
            final String mwshost = props.getProperty("moabws.mws.host");
            if (mwshost != null && !mwshost.trim().isEmpty()) {
                lineBuilder.addEmptyLine();
                lineBuilder.addLine("MOAB WS Connection", mwshost + ":" + props.getProperty("moabws.mws.port")
                        + " as " + props.getProperty("moabws.mws.username"));
            }
        }

        if (jobmanagerSet.contains("neutro")) {
            addProperty(props, lineBuilder, "NEUTRO Masters", "neutro.neutro.master");
        }

        return lineBuilder.toString();
    }

    private void addProperty(final Properties props, final LineBuilder lineBuilder, final String description,
            final String key) {
        // Null or blank values add nothing, not even the empty separator line that otherwise
        // precedes each entry.
        final String property = props.getProperty(key);
        if (property != null && !property.trim().isEmpty()) {
            lineBuilder.addEmptyLine();
            lineBuilder.addLine(description, property);
        }
    }

    /**
     * Supplies the output format; generate calls it once per summary.
     */
    abstract LineBuilder getLineBuilder();

}

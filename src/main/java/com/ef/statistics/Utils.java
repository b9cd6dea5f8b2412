/*
 * Static helpers for the statistics plugin: finding the spooler that holds statistics data,
 * deriving spooler, repository and configuration paths from environment properties with JVM
 * system-property overrides, formatting byte counts and writing text files. The statistics spooler
 * is looked up lazily and cached in a volatile static field under double-checked locking. Every
 * spooler-path method goes through that cache, so the first such call may query all spoolers and
 * tag one of them. resetStatisticsSpooler clears the cache so the next call searches again.
 */
package com.ef.statistics;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Properties;

public final class Utils {

    private static final String EF_DB_NAME = "efstatistics";
    private static final String PLUGIN_NAME = "admin";
    private static final String EF_STATISTICS_METADATA = "EF_STATISTICS";

    /**
     * Holds the cached statistics spooler; volatile so a thread that sees it non-null also sees it
     * fully built.
     */
    private static volatile SpoolerDetails rrdSpooler = null;
    public static final String GRAPH_NAME_SEPARATOR = "_";

    public static String getSpoolersPath(ScriptletEnvironment raldanor) {
        // The default is computed even when EF_SPOOLER_DIR is set, so the spooler lookup still
        // runs. Without the property the result is two levels above the statistics spooler path,
        // e.g. /data/s/stats gives /data.
        return System.getProperty("EF_SPOOLER_DIR", new File(getStatisticsSpoolerPath(raldanor))
                .getParentFile()
                .getParentFile().getAbsolutePath());
    }

    public static String getSessionSpoolersPath(ScriptletEnvironment raldanor) {
        // Same default as getSpoolersPath, but it can be overridden separately through
        // EF_SESSION_SPOOLER_DIR.
        return System.getProperty("EF_SESSION_SPOOLER_DIR", new File(getStatisticsSpoolerPath(raldanor))
                .getParentFile()
                .getParentFile().getAbsolutePath());
    }

    public static String getSessionSharedFoldersPath(ScriptletEnvironment raldanor) {
        final File interactiveConfigFile = getInteractiveConfigurationFile(raldanor);

        try (final FileInputStream fileInputStream = new FileInputStream(interactiveConfigFile)) {
            final Properties properties = new Properties();
            properties.load(fileInputStream);
            // Returns null when the key is absent. Returns an empty string when the file cannot be
            // read, which includes a missing file.
            return properties.getProperty("INTERACTIVE_SHARED_ROOT");
        } catch (final IOException e) {
            return "";
        }
    }

    private static File getInteractiveConfigurationFile(ScriptletEnvironment raldanor) {
        File efRoot = new File(raldanor.getEnvironment().getProperty("EF_ROOT"));
        // EF_ROOT needs at least two parent directories because getParentFile is chained; e.g.
        // /opt/x/ef gives /opt/conf. EF_CONF_ROOT replaces this default.
        File efConfRoot = new File(efRoot.getParentFile().getParentFile(), "conf");
        String efConfRootValue = System.getProperty("EF_CONF_ROOT", efConfRoot.getAbsolutePath());
        return new File(new File(efConfRootValue), "plugins/interactive/interactive.efconf");
    }

    public static String getRepositoryPath(ScriptletEnvironment raldanor) {
        String efRoot =  raldanor.getEnvironment().getProperty("EF_ROOT");
        // Defaults to <EF_ROOT>/repository unless the ef.repository.dir system property is set.
        return System.getProperty("ef.repository.dir", new File(efRoot, "repository").getAbsolutePath());
    }

    public static String humanReadableByteCount(Long bytes, boolean si, boolean um) {
        String result;
        int kbDecimal = 1000;
        int kbBinary = 1024;
        // si picks decimal units (1000) and binary picks 1024; um adds a unit suffix.
        int unit = si ? kbDecimal : kbBinary;
        if (bytes < unit) {
            // Values below one unit are printed raw, with " B" only in decimal mode with units.
            result = bytes.toString();
            if (si && um) {
                result += " B";
            }
        } else {
            // exp is the floor of log base unit of bytes. Example: 1500 with si gives exp 1,
            // number 1.5, printed "2 kB", since %.0f rounds half up.
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            double number = bytes / Math.pow(unit, exp);
            if (um) {
                String post = "kMGTPE";
                if (!si) {
                    // Binary mode uses uppercase letters and no "B", e.g. 2048 gives "2 K".
                    post = post.toUpperCase();
                }
                // exp is at least 1 here. Long.MAX_VALUE is below 1000^7, so the index stays
                // within the six letters.
                post = post.charAt(exp - 1) + (si ? "B" : "");
                result = String.format("%.0f %s", number, post);
            } else {
                result = String.format("%.0f", number);
            }
        }
        return result;
    }

    public static boolean isEmpty(double[] values) {
        return values == null || values.length == 0;
    }

    private static SpoolerDetails findRRDSpooler(ScriptletEnvironment env) {
        SpoolerDetails spooler;
        String currentSpoolerUri = env.getEnvironment().getProperty("EF_SPOOLER_URI");
        String currentSpoolerPath = env.getEnvironment().getProperty("EF_SPOOLER");
        // Only spoolers whose EF_STATISTICS metadata is exactly "true" qualify.
        final List<SpoolerDetails> spoolers = env.queryAllSpoolers(s -> "true".equals(s.getMetadata(EF_STATISTICS_METADATA)));
        if (spoolers.isEmpty()) {
            env.getLog(getPluginName()).debug("No statistics spooler found. Assigning the current spooler: " + currentSpoolerPath);
            // With none found, the current spooler is adopted by EF_SPOOLER_URI, kept forever and
            // tagged, so later searches find it.
            spooler = env.getSpooler(currentSpoolerUri);
            // setting the TTL
            spooler.extendOrReplaceTTL("forever");
            spooler.setMetadata(EF_STATISTICS_METADATA, "true");
        } else {
            // With several tagged spoolers, the first in query order wins.
            spooler = spoolers.get(0);
            if (spoolers.size() > 1) {
                env.getLog(getPluginName()).warn(String.format("Found %d statistics spoolers. Using: %s", spoolers.size(), spooler.getPath()));
            }
            env.getLog(getPluginName()).debug("Statistics spooler found: " + spooler.getPath());
        }
        return spooler;
    }

    public static SpoolerDetails getStatisticsSpooler(ScriptletEnvironment env) {
        if (rrdSpooler == null) {
            synchronized (Utils.class) {
                // The second check stops two threads that both saw null from searching twice and
                // tagging twice. Once a spooler is cached, the env passed in later is ignored.
                if (rrdSpooler == null) {
                    rrdSpooler = findRRDSpooler(env);
                }
            }
        }
        return rrdSpooler;
    }

    @VisibleForTesting
    public static void resetStatisticsSpooler() {
        rrdSpooler = null;
    }

    public static String getStatisticsSpoolerPath(ScriptletEnvironment env) {
        return getStatisticsSpooler(env).getPath();
    }


    public static void writeFile(String filePath, String content, Log log) {
        File file = new File(filePath);
        try {
            // An existing file is truncated and overwritten, not appended to. The content is
            // written in the platform default charset. Failures are only logged, so callers cannot
            // tell whether the write happened.
            if (file.exists() || file.createNewFile()) {
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(file.getAbsoluteFile()),
                        Charset.defaultCharset())) {
                    writer.write(content);
                }
            } else {
                log.error("It's weird to be here, error creating file: " + file.getAbsolutePath());
            }
        } catch (final IOException exc) {
            log.error("Error creating file: " + file.getAbsolutePath(), exc);
        }
    }

    private Utils() {
        //Doing nothing
    }

    public static String getEfDbName(String nodeName) {
        // Example: "node1" gives "node1_efstatistics".
        return nodeName + "_efstatistics"; //NOPMD
    }

    public static String getEfDbName() {
        return EF_DB_NAME;
    }

    public static String getPluginName() {
        return PLUGIN_NAME;
    }

    public static String[] getArray(List<String> stringList){
        return stringList.toArray(new String[0]);
    }
}

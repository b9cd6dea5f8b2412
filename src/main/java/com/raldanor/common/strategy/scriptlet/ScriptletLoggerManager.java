/*
 * Logger manager for plug-in scripts whose configuration source is chosen per plug-in. The
 * constructor resolves the source through the static findLogConfSource before handing it to
 * DefaultRaldaNorLoggerManager, so the choice is made once per instance. A plug-in gets its own
 * log.xconf only when one exists under the EF root; otherwise the server-wide log.server.xconf
 * pair is used.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.DefaultRaldaNorLoggerManager;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogConfigureException;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.FallbackFileSource;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;

import java.io.File;

class ScriptletLoggerManager
        extends DefaultRaldaNorLoggerManager {

    /**
     * Static so that findLogConfSource can use it, since that method runs before the superclass
     * constructor.
     */
    private static final Log itsLog = LogFactory.getLog(ScriptletLoggerManager.class);

    ScriptletLoggerManager(final String plugin)
            throws LogConfigureException {
        super(findLogConfSource(plugin));
    }

    /**
     * With plug-in file: primary is conf root/plugins/<plugin>/log.xconf, fallback is EF
     * root/plugins/<plugin>/conf/log.xconf. Otherwise primary is conf
     * root/raldanor/log.server.xconf, fallback EF root/conf/log.server.xconf.
     */
    private static Source findLogConfSource(final String plugin) {
        // Relative to the EF root; its conf-root counterpart below drops the conf directory level.
        final String pluginLogPathSuffix = new StringBuilder()
                .append("plugins")
                .append(File.separator)
                .append(plugin)
                .append(File.separator)
                .append("conf")
                .append(File.separator)
                .append("log.xconf")
                .toString();

        final String confPluginLogPathSuffix = new StringBuilder()
                .append("plugins")
                .append(File.separator)
                .append(plugin)
                .append(File.separator)
                .append("log.xconf")
                .toString();

        final String efLogPathSuffix = new StringBuilder()
                .append("conf")
                .append(File.separator)
                .append("log.server.xconf")
                .toString();

        final String confEfLogPathSuffix = new StringBuilder()
                .append("raldanor")
                .append(File.separator)
                .append("log.server.xconf")
                .toString();

        Source source = null;
        String logPathSuffix = null;
        String confLogPathSuffix = null;

        // A void plugin name skips the plug-in lookup and goes straight to the server-wide files.
        if (!Utils.isVoid(plugin)) {
            // Only the EF-root file is tested for existence, so a plug-in file present only under
            // the conf root does not select the plug-in pair.
            if (new File(Utils.getEfRoot(), pluginLogPathSuffix).exists()) {
                logPathSuffix = pluginLogPathSuffix;
                confLogPathSuffix = confPluginLogPathSuffix;
                itsLog.debug(new StringBuilder()
                        .append("Found log.xconf file for plugin (")
                        .append(plugin)
                        .append(")")
                        .toString());

            }
        }
        // Reached both for a void plugin name and for a plug-in that has no file of its own under
        // the EF root.
        if (logPathSuffix == null) {
            logPathSuffix = efLogPathSuffix;
            confLogPathSuffix = confEfLogPathSuffix;
            itsLog.debug(new StringBuilder()
                    .append("Using system log.server.xconf file for plugin (")
                    .append(plugin)
                    .append(")")
                    .toString());
        }

        final File fallbackFile = new File(Utils.getEfRoot(),
                                           logPathSuffix);

        // Primary and fallback always come from the same pair, so plug-in and server-wide files
        // are never mixed.
        final File primaryFile = new File(Utils.getEfConfRoot(), confLogPathSuffix);

        // If FallbackFileSource cannot be created, the error is logged and null is returned, so
        // the superclass constructor receives a null source.
        try {
            source = new FallbackFileSource(primaryFile,
                                            fallbackFile);
        } catch (SourceCreateException exc) {
            itsLog.error(new StringBuilder()
                    .append("Error loading plugin (")
                    .append(plugin)
                    .append(") log configuration file.")
                    .toString(), exc);
        }

        return source;
    }

}

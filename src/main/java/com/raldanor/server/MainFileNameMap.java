/*
 * Resolves content types from file names through layered chains of mime-types.xml maps, each built
 * with the next map as its parent. The constructor builds the global chain: the custom conf file,
 * then the standard conf file, then the wrapped parent map. For each lookup the plugin is chosen
 * from the Spooler that RaldaNorURLConnection.guessContentTypeFromName puts into the context, or
 * else from the context plugin path. A plugin gets its own chain, built once and cached: custom
 * plugin file, then static plugin file, then the global chain.
 */
package com.raldanor.server;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.Utils;

import java.io.File;
import java.net.FileNameMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Web Server File Name Map.
 */
class MainFileNameMap implements FileNameMap {

    static final String MIME_TYPE_FILE = "mime-types.xml"; //$NON-NLS-1$
    private final MimeTypeXmlFileNameMap efConfRootMime;
    private final Map<String, FileNameMap> mappers = new HashMap<String, FileNameMap>();

    /**
     * Create the Web Server File Name Map.
     * 
     * @param parent
     *            the parent File Name Map.
     */
    MainFileNameMap(final FileNameMap parent) {
        final MimeTypeXmlFileNameMap efRootMime =
                new MimeTypeXmlFileNameMap(Utils.getConfPath(MIME_TYPE_FILE).toFile(),
                        MimeTypeXmlFileNameMap.wrap(parent));
        efConfRootMime =
                new MimeTypeXmlFileNameMap(Utils.getCustomConfPath(MIME_TYPE_FILE).toFile(),
                        efRootMime);
    }

    @Override
    public String getContentTypeFor(final String fileName) {
        final String pluginName = findPluginName();

        if (! Utils.isVoid(pluginName)) {
            return getFileNameMap(pluginName).getContentTypeFor(fileName);
        }

        return efConfRootMime.getContentTypeFor(fileName);
    }

    /**
     * A spooler in the context takes precedence; when its agent is null the name stays empty and
     * the context plugin path is not tried. Example: root "/opt/ef/plugins/reports" gives
     * "reports".
     */
    private String findPluginName() {
        String pluginRoot = ""; //$NON-NLS-1$

        final Spooler spooler = (Spooler) ContextUtils.getContext().get(
                RaldaNorURLConnection.SPOOLER_KEY);
        if (spooler != null) {
            final AgentInfo agentInfo = spooler.getAgent();
            if (agentInfo != null) {
                pluginRoot = Utils.findPluginRoot(agentInfo.getFile());
            }

        } else {
            pluginRoot = ContextUtils.getContext().getPluginPath();
        }

        return Utils.isVoid(pluginRoot) ? "" : basename(pluginRoot); //$NON-NLS-1$

    }

    private String basename(final String path) {
        return new File(path).getName();
    }

    private FileNameMap getFileNameMap(final String pluginName) {
        FileNameMap fileNameMap = mappers.get(pluginName);

        if (fileNameMap == null) {
            // The second lookup inside the lock stops two threads from each building and storing a
            // chain for the same plugin.
            synchronized (mappers) {
                fileNameMap = mappers.get(pluginName);

                if (fileNameMap == null) {
                    final MimeTypeXmlFileNameMap staticPluginMime =
                            new MimeTypeXmlFileNameMap(Utils.getConfPath(pluginName, MIME_TYPE_FILE).toFile(),
                                    efConfRootMime);
                    final MimeTypeXmlFileNameMap customPluginMime =
                            new MimeTypeXmlFileNameMap(Utils.getCustomConfPath(pluginName, MIME_TYPE_FILE).toFile(),
                                    staticPluginMime);
                    fileNameMap = customPluginMime;
                    mappers.put(pluginName, fileNameMap);
                }
            }
        }

        return fileNameMap;
    }
}

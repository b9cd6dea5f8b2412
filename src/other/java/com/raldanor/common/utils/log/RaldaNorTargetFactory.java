/*
 * Creates LogKit file targets that write UTF-8, plain or rotating, from a target configuration
 * element. The formatter and file strategy are resolved first through TargetFactoryHelper and fall
 * back to the inherited FileTargetFactory behaviour when the helper returns null.
 */
package com.raldanor.common.utils.log;

import java.io.File;
import java.io.IOException;

import org.apache.avalon.excalibur.logger.factory.FileTargetFactory;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.log.LogTarget;
import org.apache.log.format.Formatter;
import org.apache.log.output.io.rotate.FileStrategy;
import org.apache.log.output.io.rotate.RotateStrategy;

public class RaldaNorTargetFactory extends FileTargetFactory {
    @Override
    protected Formatter getFormatter(Configuration config) {
        Formatter formatter = null;
        // A null configuration yields a null formatter without consulting either the helper or the
        // superclass.
        if (config != null) {
            formatter = TargetFactoryHelper.getFormatter(config);
            if (formatter == null) formatter = super.getFormatter(config);
        }
        return formatter;
    }

    @Override
    protected FileStrategy getFileStrategy(Configuration config, File file) {
        FileStrategy fileStrategy = null;
        // As with the formatter, a null configuration yields a null file strategy.
        if (config != null) {
            fileStrategy = TargetFactoryHelper.getFileStrategy(config, file);
            if (fileStrategy == null) fileStrategy = super.getFileStrategy(config, file);
        }
        return fileStrategy;
    }

    /**
     * Creates a UTF-8 file target, rotating when a "rotation" element is configured.
     */
    protected LogTarget createTarget(File file, Configuration config) throws ConfigurationException {
        // getChild without a second argument returns an empty element when "append" is absent, so
        // append defaults to false.
        final Configuration confAppend = config.getChild("append");
        final boolean append = confAppend.getValueAsBoolean(false);

        final Configuration confFormat = config.getChild("format");
        final Formatter formatter = getFormatter(confFormat);

        try {
            // Passing false returns null when there is no "rotation" element, which selects the
            // plain non-rotating target.
            Configuration confRotation = config.getChild("rotation", false);
            Utf8FileTarget logTarget;
            if (confRotation == null)
                logTarget = new Utf8FileTarget(file, append, formatter);
            else {
                if (confRotation.getChildren().length == 0)
                    throw new ConfigurationException(
                            "Missing file rotation strategy element [or|size|date|interval|time]");

                // Only the first child of "rotation" defines the rotate strategy; any further
                // children are ignored.
                final Configuration confStrategy = confRotation.getChildren()[0];

                final RotateStrategy rotateStrategy = getRotateStrategy(confStrategy);
                // The file strategy is resolved from the "rotation" element itself, not from its
                // first child.
                final FileStrategy fileStrategy = getFileStrategy(confRotation, file);

                logTarget = new Utf8RotatingFileTarget(append, formatter, rotateStrategy,
                        fileStrategy);
            }
            return (LogTarget) logTarget;
        } catch (IOException ioe) {
            // I/O failures while opening the file are rethrown as ConfigurationException with the
            // original cause attached.
            throw new ConfigurationException("cannot create FileTarget", ioe);
        }
    }

}

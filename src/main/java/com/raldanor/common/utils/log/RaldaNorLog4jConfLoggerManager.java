/*
 * Configures the process-wide Log4j repository from an Avalon Configuration whose root element is
 * log4j:configuration, passing it to DOMConfigurator as a DOM element. dispose shuts down that
 * same global repository.
 */
package com.raldanor.common.utils.log;

import org.apache.avalon.excalibur.logger.Log4JLoggerManager;
import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.ConfigurationUtil;
import org.apache.log4j.LogManager;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Element;

/**
 * Log4j logger manager configured from a Log4j compliant xconf.
 */
class RaldaNorLog4jConfLoggerManager extends Log4JLoggerManager implements Configurable,
        Disposable {
    protected RaldaNorLog4jConfLoggerManager() {
        super(LogManager.getLoggerRepository());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void configure(Configuration configuration) throws ConfigurationException {
        Element element = ConfigurationUtil.toElement(configuration);
        // Any other root tag is logged and rejected with ConfigurationException, which the Log4j
        // setup in DefaultRaldaNorLoggerManager catches and logs.
        if (element.getTagName().equals("log4j:configuration") == false) {
            getLogger().error(String.format("Wrong tag name '%s'", element.getTagName()));
            throw new ConfigurationException(
                    "The RaldaNor log xconf is not Log4j compliant", configuration);
        }
        DOMConfigurator.configure(element);
    }

    @Override
    public void dispose() {
        // Shuts down the global repository, closing its appenders for every Log4j user in the
        // process.
        LogManager.getLoggerRepository().shutdown();
    }
}

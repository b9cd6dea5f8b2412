/*
 * Commons Logging factory that hands out RaldaNorCommonsLogImpl wrappers around the project's own
 * logs. The constructor configures the project LogFactory from conf/log.agent.xconf under the
 * EF_ROOT directory, and falls back to a console logger manager if that configuration fails.
 * newInstance then asks that LogFactory for a log per name, and release clears the project factory
 * before the Commons one.
 */
package com.raldanor.agent;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.ConsoleLoggerManager;
import com.raldanor.common.utils.log.DefaultRaldaNorLoggerManager;
import com.raldanor.common.utils.log.LogConfigureException;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;

public class RaldaNorCommonsLogFactoryImpl extends LogFactoryImpl {

	public RaldaNorCommonsLogFactoryImpl() {
		super();
		configureManager();
	}

	@Override
	public final void release() {
		LogFactory.release();
		super.release();
	}

	@Override
	protected final Log newInstance(String name) {
		final com.raldanor.common.utils.log.Log log = LogFactory.getLog(name);
		return new RaldaNorCommonsLogImpl(log);
	}

	private void configureManager() {
		final String dir = Utils.getProperty("EF_ROOT");
		File file = new File(dir);
		file = new File(file, "conf/log.agent.xconf");
		try {
			LogFactory.setRaldaNorLoggerManager(new DefaultRaldaNorLoggerManager(file));
		} catch (final LogConfigureException lce) {
			lce.printStackTrace(System.err);
			System.err.println("Unable to configure Logging from '" + file.getAbsolutePath() + "', using console");
			LogFactory.setRaldaNorLoggerManager(new ConsoleLoggerManager(2));
		}
	}
}

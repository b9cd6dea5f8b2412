/*
 * Agent-side Utils: reports not being on the server side, has no context path, and reads its
 * settings from agent.conf. That file is loaded on first use and cached in a static field shared
 * by all instances.
 */
package com.raldanor.agent;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.sources.Source;

public class AgentUtils extends Utils {

  private static final String EF_AGENT_CONF_FILE = "agent.conf";

  private static volatile Source confSource;

  @Override
  public final boolean onServerSide() {
    return false;
  }

  @Override
  protected final Source getConfigurationSource() {
    if (confSource == null) {
      confSource = loadConfSources(EF_AGENT_CONF_FILE);
    }
    return confSource;
  }

  @Override
  protected String getContextPath() {
    return null;
  }

  static boolean useSSL() {
    String s = getProperty("EF_RMI_OVER_SSL");
    return Utils.isTrue(s);
  }

}

package com.raldanor.common.utils;

/**
 * A simple interface allowing locating services, e.g.
 * locator.locate(MyService.class)
 */
public interface ServiceLocator {

  /**
   * Locate a service for the specified class
   * @param clazz the class to locate the service for (may be an interface class)
   * @return the located service
   */
  public <T> T locate(Class<T> clazz);
  
  public void init();
}

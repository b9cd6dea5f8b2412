/*
 * Builds Spooler instances either by reading one back from an object stream or from SpoolerInfo
 * settings and a server user.
 */
package com.raldanor.common.service;

import com.raldanor.common.User;

import java.io.IOException;
import java.io.ObjectInputStream;

public interface SpoolerFactory {

	public Spooler create(final ObjectInputStream ois) throws IOException, ClassNotFoundException;

	public Spooler create(final SpoolerInfo spoolerData, final User serverUser);

}

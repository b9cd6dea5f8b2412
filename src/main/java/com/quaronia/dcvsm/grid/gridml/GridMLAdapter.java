/*
 * Contract shared by the real and fake adapters: fetch all hosts, or one named host, as a GridML
 * host list.
 */
package com.quaronia.dcvsm.grid.gridml;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.grid.HostListType;

public interface GridMLAdapter
{
    HostListType getAllHosts(final SMClient smClient) throws EFErrorException;
    HostListType getHostInfo(final SMClient smClient, final String host) throws EFErrorException;
}

/*
 * Turns the servers an SMClient describes into GridML host lists. getAllHosts asks for every
 * server with a null filter, while getHostInfo extracts a server id from a hostname_serverId
 * string and asks for just that one. Both unwrap the result through Utils.handleOperationResult
 * and hand the servers to createHostListType, which converts each one with convertDcvsmServer. The
 * host name that convertDcvsmServer builds has the same hostname_serverId form that getHostInfo
 * parses back. The logger and the two lookup maps are filled at construction and only read
 * afterwards.
 */
package com.quaronia.dcvsm.grid.gridml;

import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.quaronia.dcvsm.Utils;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.client.model.Cpu;
import com.quaronia.dcvsm.client.model.Os;
import com.quaronia.dcvsm.client.model.Server;
import com.quaronia.dcvsm.grid.AddressListType;
import com.quaronia.dcvsm.grid.AddressType;
import com.quaronia.dcvsm.grid.HostListType;
import com.quaronia.dcvsm.grid.HostType;
import com.quaronia.dcvsm.grid.ResourceType;
import com.quaronia.dcvsm.grid.StatusType;
import com.quaronia.dcvsm.grid.UsageType;
import com.quaronia.dcvsm.result.OperationResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DCVSMGridMLAdapter implements GridMLAdapter
{
    private static final String  SEPARATOR           = "_";
    /**
     * Tag key whose value becomes the host's interactive max virtual sessions; addTags also copies
     * this tag as an ordinary resource.
     */
    static final String MAX_VIRTUAL_SESSIONS = "dcv:max-virtual-sessions";
    private final Log      log;

    public DCVSMGridMLAdapter(final ScriptletEnvironment raldanor)
    {
        this.log = raldanor.getLog(getClass().getName());
    }

    /**
     * Constant names are written verbatim into the ef status attribute through name(), so renaming
     * one changes the emitted text.
     */
    enum GridMLHostStatus
    {
        busy,
        unavailable,
        ok,
        closed,
        unknown
    }

    // Maps the DCVSM server state to the GridML host status
    private final Map<Server.ServerStateEnum, GridMLHostStatus> hostStatusMap = new HashMap<Server.ServerStateEnum, GridMLHostStatus>()
                                                                       {
                                                                           {
                                                                               // Three server states collapse to unavailable, and
                                                                               // any state with no entry here becomes unknown
                                                                               // through getOrDefault in convertDcvsmServer.
                                                                               put(Server.ServerStateEnum.AVAILABLE, GridMLHostStatus.ok);
                                                                               put(Server.ServerStateEnum.SERVER_FULL, GridMLHostStatus.busy);
                                                                               put(Server.ServerStateEnum.SERVER_CLOSED, GridMLHostStatus.closed);
                                                                               put(Server.ServerStateEnum.UNKNOWN, GridMLHostStatus.unknown);
                                                                               put(Server.ServerStateEnum.UNHEALTHY_DCV_SERVER, GridMLHostStatus.unavailable);
                                                                               put(Server.ServerStateEnum.UNREACHABLE_AGENT, GridMLHostStatus.unavailable);
                                                                               put(Server.ServerStateEnum.EXISTING_LOGGED_IN_USER, GridMLHostStatus.unavailable);
                                                                           }
                                                                       };

    private final HashMap<String, String>                  archFamilyMap   = new HashMap<String, String>()
                                                                           {
                                                                               {
                                                                                   // Only the exact key "windows" is rewritten, so
                                                                                   // "Windows" or "linux" pass through unchanged.
                                                                                   put("windows", "WIN");
                                                                               }
                                                                           };

    // GridML host resource names
    enum GridMLHostResource
    {
        /**
         * Each constant carries the short code written as a resource name; IPV4's code is used as
         * the address type rather than as a resource.
         */
        CPU_LOAD("ut"),
        MEMORY("mem"),
        SWAP("swp"),
        IPV4("ipv4");

        private String name;

        GridMLHostResource(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        /**
         * Returning the code means that string concatenation gives "ut" rather than "CPU_LOAD".
         */
        @Override
        public String toString()
        {
            return getName();
        }
    }

    /**
     * Handles the retrieval of information about the hosts managed by the DCVSM agent, and return
     * them as a HostListType which is the representation of the gridml described by EF.
     * @return a {@link HostListType} representation of the host list from SM
     * @throws EFErrorException
     */
    @Override
    public final HostListType getAllHosts(final SMClient smClient) throws EFErrorException
    {
        // The null filter, where getHostInfo passes a one-element id list, makes this the
        // all-hosts request; the label names the operation for the result handler.
        OperationResult<List<Server>, Exception> result = smClient.describeServers(null);
        List<Server> servers = Utils.handleOperationResult(result, "List Hosts");
        return createHostListType(servers);
    }

    /**
     * Handles getting the host information of a single host
     * @param hostnameServerIdComposite the combination of the hostname and the serverId which is used as the node in EF,
     * separated by a single underscore (_)
     * @return the host list with the host information
     * @throws EFErrorException
     */
    @Override
    public final HostListType getHostInfo(final SMClient smClient, final String hostnameServerIdComposite) throws EFErrorException
    {
        // Check whether the composite host, has the form hostname_serverId.
        if (hostnameServerIdComposite == null)
        {
            // Rejected here because the lastIndexOf call below would otherwise throw a
            // NullPointerException.
            throw new EFErrorException("Host Info failed", "Invalid input, host can not be nul");
        }
        // Requires a separator that is not the last character. "ws01_ab12" yields server id
        // "ab12", "a_b_c" yields "c" (a hostname may hold the separator), and "ws01_" is rejected.
        // The hostname part is never checked.
        int positionOfSeparator = hostnameServerIdComposite.lastIndexOf(SEPARATOR);
        if (positionOfSeparator != -1 && positionOfSeparator != hostnameServerIdComposite.length() - 1)
        {
            // Only the id is sent to the client; the hostname part is discarded.
            String serverId = hostnameServerIdComposite.substring(positionOfSeparator + 1);
            OperationResult<List<Server>, Exception> result = smClient.describeServers(Collections.singletonList(serverId));
            List<Server> servers = Utils.handleOperationResult(result, "Host Info");
            // An empty server list produces an empty host list here, not an error.
            return createHostListType(servers);
        }
        else
        {
            // The raw argument is logged before the exception, since the exception message omits
            // it.
            log.error(String.format("host was not in the hostname_serverId form, argument is: %s", hostnameServerIdComposite));
            throw new EFErrorException("Host Info failed", "Invalid input, composite host needs to be in the form hostname_serverId");
        }
    }

    /**
     * Hosts keep the order of serverList.
     */
    private HostListType createHostListType(List<Server> serverList)
    {
        HostListType hostListType = new HostListType();
        for(Server server : serverList)
        {
            hostListType.getHost().add(convertDcvsmServer(server));
        }
        return hostListType;
    }

    /**
     * The boxing warnings come from int values passed to Integer setters such as setNcpus and
     * setRunningJobs, and from the Integer.valueOf result being unboxed into
     * setInteractiveMaxVirtualSessions.
     */
    @SuppressWarnings("boxing")
    private HostType convertDcvsmServer(final Server server)
    {
        HostType gridmlHost = new HostType();
        // For hostname "ws01" and id "ab12" this gives "ws01_ab12", which getHostInfo splits back
        // to "ab12"; an id containing an underscore would come back only as its last segment.
        gridmlHost.setName(server.hostname() + SEPARATOR + server.id());

        Os os = server.os();
        if(os != null)
        {
            // A null family finds no entry and so also sets a null arch family.
            gridmlHost.setArchFamily(archFamilyMap.getOrDefault(os.family(), os.family()));
        }
        else
        {
            // "-" stands for an unknown OS, just as arch gets "-" when CPU data is missing.
            gridmlHost.setArchFamily("-");
        }

        // Job slots are not reported, always 0.
        gridmlHost.setJobSlots(0);

        GridMLHostStatus gstatus = hostStatusMap.getOrDefault(server.state(), GridMLHostStatus.unknown);
        StatusType statusType = new StatusType();
        // grid keeps the raw state name and ef the mapped one, so SERVER_FULL gives grid
        // "SERVER_FULL" and ef "busy"; base and batch stay unset.
        statusType.setGrid(server.state().name());
        statusType.setEf(gstatus.name());
        gridmlHost.setStatus(statusType);

        gridmlHost.setInteractiveVirtualSessions(server.virtualSessionCount());
        // Integer.valueOf parses the tag text, so a tag "4" gives 4, and a non-numeric tag throws
        // NumberFormatException out of the conversion.
        gridmlHost.setInteractiveMaxVirtualSessions(Integer.valueOf(
            // Defaults to -1 when the max virtual sessions tag is missing
            Optional.ofNullable(server.tags().get(DCVSMGridMLAdapter.MAX_VIRTUAL_SESSIONS)).orElse("-1")));
        gridmlHost.setInteractiveConsoleSessions(server.consoleSessionCount());

        // The list always holds exactly one address, the server's ip, typed "ipv4";
        // isSessionManager is never set, so it keeps its default of false.
        AddressListType addressList = new AddressListType();
        AddressType addressType = new AddressType();
        addressType.setValue(server.ip());
        addressType.setType(GridMLHostResource.IPV4.getName());
        addressList.getAddress().add(addressType);
        gridmlHost.setAddressList(addressList);

        // Running jobs are not tracked, always 0.
        UsageType usage = new UsageType();
        usage.setRunningJobs(0);
        gridmlHost.setUsage(usage);

        Cpu cpu = server.cpu();
        if (cpu != null)
        {
            gridmlHost.setArch(cpu.architecture());
            gridmlHost.setNcpus(cpu.numberOfCpus());
            // The load average is not scaled against the maximum of 100. floatValue followed by
            // BigDecimal.valueOf(double) widens the float, so 0.1f becomes 0.10000000149011612
            // before format rounds it to "0.10".
            addResource(gridmlHost, GridMLHostResource.CPU_LOAD.getName(), BigDecimal.valueOf(100), BigDecimal.valueOf(cpu.loadAverageOneMinute().floatValue()));
        }
        else
        {
            gridmlHost.setArch("-");
            // Without CPU data, no ut resource is added.
            gridmlHost.setNcpus(0);
        }

        // Memory and swap are reported as total (max) and available (value)
        if(server.memoryTotalBytes() != null && server.memoryUsedBytes() != null)
        {
            // A total of 8000000000 and used 3000000000 give max "8000000000.00" and value
            // "5000000000.00"; if either figure is null, no mem resource is added.
            long memoryAvailableBytes = server.memoryTotalBytes() - server.memoryUsedBytes();
            addResource(
                    gridmlHost,
                    GridMLHostResource.MEMORY.getName(),
                    BigDecimal.valueOf(server.memoryTotalBytes()),
                    BigDecimal.valueOf(memoryAvailableBytes));
        }

        if(server.swapTotalBytes() != null && server.swapUsedBytes() != null)
        {
            // As with memory, both swap figures must be present for a swp resource to be added.
            long swapAvailableBytes = server.swapTotalBytes() - server.swapUsedBytes();
            addResource(
                    gridmlHost,
                    GridMLHostResource.SWAP.getName(),
                    BigDecimal.valueOf(server.swapTotalBytes()),
                    BigDecimal.valueOf(swapAvailableBytes));
        }


        // Add DCVSM specific tags
        addTags(gridmlHost, server.tags());

        // Resources end up in the order ut, mem, swp, then the tags in the map's iteration order,
        // with each of the first three present only when its data was.
        return gridmlHost;
    }

    /**
     * Tags become resources with no max, so the max-virtual-sessions tag appears here as well as
     * in its own element.
     */
    private void addTags(final HostType host, final Map<String, String> tags)
    {
        for(Map.Entry<String, String> tag : tags.entrySet())
        {
            host.getResource().add(newResource(tag.getKey(), tag.getValue()));
        }
    }

    private void addResource(final HostType host, final String name, final BigDecimal max, final BigDecimal value)
    {
        // Both numbers go through format, so a max of 100 becomes "100.00".
        host.getResource().add(newResource(name, format(max), format(value)));
    }

    private ResourceType newResource(final String name, final String value)
    {
        // A null max leaves the max attribute unset.
        return newResource(name, null, value);
    }

    private ResourceType newResource(final String name, final String max, final String value)
    {
        ResourceType resource = new ResourceType();
        // Each attribute is set only when EfUtils.isVoid returns false for it; otherwise the field
        // stays null.
        if (!EfUtils.isVoid(name))
        {
            resource.setName(name);
        }
        if (!EfUtils.isVoid(max))
        {
            resource.setMax(max);
        }
        if (!EfUtils.isVoid(value))
        {
            resource.setValue(value);
        }
        return resource;
    }

    private static String format(final BigDecimal value)
    {
        String valueString;
        if (value == null)
        {
            valueString = null;
        }
        else
        {
            // Rounds to two decimals with banker's rounding: 2.345 becomes "2.34" and 2.355
            // becomes "2.36". toPlainString never uses exponent notation.
            valueString = value.setScale(2, RoundingMode.HALF_EVEN).toPlainString();
        }
        return valueString;
    }
}

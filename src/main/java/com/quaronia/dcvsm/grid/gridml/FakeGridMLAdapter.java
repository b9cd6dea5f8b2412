/*
 * Returns a constant GridML host list. Both methods build a new list holding one freshly built
 * host and never use the client, the host argument or the environment passed to the constructor.
 * The host follows the shape of the real adapter's output, but with fixed figures and all four
 * status attributes filled.
 */
package com.quaronia.dcvsm.grid.gridml;

import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.grid.HostListType;
import com.quaronia.dcvsm.grid.HostType;
import com.quaronia.dcvsm.grid.ResourceType;
import com.quaronia.dcvsm.grid.StatusType;
import com.quaronia.dcvsm.grid.UsageType;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class FakeGridMLAdapter implements GridMLAdapter
{
    public FakeGridMLAdapter(ScriptletEnvironment raldanor)
    {
    }

    @Override
    public final HostListType getAllHosts(final SMClient smClient) throws EFErrorException
    {
        HostListType hostListType = new HostListType();
        hostListType.getHost().add(createFakeHost());
        return hostListType;
    }

    private HostType createFakeHost()
    {
        HostType host = new HostType();
        // The name has the hostname_serverId form and splits at the last underscore into
        // "fake_host" and "1".
        host.setName("fake_host_1");
        host.setArch("LINUX64");
        host.setArchFamily("LINUX");
        host.setJobSlots(2);
        host.setIsSessionManager(true);
        host.setInteractiveConsoleSessions(0);
        host.setInteractiveVirtualSessions(2);
        host.setInteractiveMaxVirtualSessions(5);

        host.setNcpus(2);

        StatusType status = new StatusType();
        // Unlike the real adapter, base and batch are filled, and grid holds a value that is not a
        // key of the real adapter's state map.
        status.setBatch("busy");
        status.setBase("busy");
        status.setEf("busy");
        status.setGrid("ALLOCATED");
        host.setStatus(status);

        UsageType usage = new UsageType();
        usage.setRunningJobs(0);
        host.setUsage(usage);

        // Each of these resources gets max "100.00" and value "50.00" through format; "r1m" has no
        // counterpart in the real adapter.
        host.getResource().add(newResource("ut", new BigDecimal(100), new BigDecimal(50)));
        host.getResource().add(newResource("mem", new BigDecimal(100), new BigDecimal(50)));
        host.getResource().add(newResource("swp", new BigDecimal(100), new BigDecimal(50)));
        host.getResource().add(newResource("r1m", new BigDecimal(100), new BigDecimal(50)));

        // Add DCVSM specific tags
        host.getResource().add(newResource("tag", "test", "testTag"));

        // The tag resource above uses the three-String overload, so "test" lands in max and
        // "testTag" in value.
        return host;
    }

    @Override
    public final HostListType getHostInfo(final SMClient smClient, final String host) throws EFErrorException
    {
        // The host argument is ignored, and a new host is built on each call.
        HostListType hostListType = new HostListType();
        hostListType.getHost().add(createFakeHost());
        return hostListType;
    }

    private ResourceType newResource(final String name, final String max, final String value)
    {
        ResourceType resource = new ResourceType();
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

    /**
     * Formats both numbers to two decimals before delegating; a null number stays null.
     */
    private ResourceType newResource(final String name, final BigDecimal max, final BigDecimal value)
    {
        return newResource(name, format(max), format(value));
    }

    /**
     * Uses the same rounding as the real adapter: scale 2, HALF_EVEN, plain notation.
     */
    private static String format(final BigDecimal value)
    {
        String valueString;
        if (value == null)
        {
            valueString = null;
        }
        else
        {
            valueString = value.setScale(2, RoundingMode.HALF_EVEN).toPlainString();
        }
        return valueString;
    }
}

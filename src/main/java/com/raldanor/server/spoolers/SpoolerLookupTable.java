/*
 * Process-wide singleton table that stores, for each agent name, pairs of server and agent spool
 * paths, and finds the pair for a given server path. Both operations synchronize on the single
 * instance, so the HashMap and the per-agent HashSets are only touched under that lock. Mappings
 * are added but never removed here.
 */
package com.raldanor.server.spoolers;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * This class maintains a shared table to quickly look up the agent path,
 * given the server path of a spool file.
 * </p>
 * <p>
 * Each mapping links an agent name with the server spool path and the agent
 * spool path.
 * </p>
 */
public final class SpoolerLookupTable
{
    /**
     * Serializable, immutable pair of a server path and an agent path. Equality uses both, so one
     * server path paired with two different agent paths forms two distinct mappings.
     */
    public static class SpoolerMapping implements Serializable
    {
        private static final long serialVersionUID = -199632591826824027L;
        private final String server;
        private final String agent;

        /**
         * Both paths must be non-null, because equals and hashCode dereference them and HashSet
         * calls hashCode on add.
         */
        SpoolerMapping(String server, String agent)
        {
            this.server = server;
            this.agent  = agent;
        }

        public String server()
        {
            return server;
        }

        public String agent()
        {
            return agent;
        }

        @Override
        public boolean equals(final Object obj)
        {
            if (obj instanceof SpoolerMapping)
            {
                final SpoolerMapping ss = (SpoolerMapping) obj;
                if (this.server.equals(ss.server) && this.agent.equals(ss.agent))
                    return true;
                return false;
            }

            return false;
        }

        @Override
        public int hashCode()
        {
            // XOR of the two hashes, so equal pairs hash equally, as equals requires.
            return server.hashCode() ^ agent.hashCode();
        }

        @Override
        public String toString()
        {
            return new StringBuilder("SpoolerMapping[")
                    .append("server=")
                    .append(server)
                    .append(", agent=")
                    .append(agent)
                    .append("]")
                    .toString();
        }
    }

    // the  SINGLETON instance of this class
    private static final SpoolerLookupTable TABLE = new SpoolerLookupTable();

    // map, for each agent, the mappings between server and agent spooler paths
    private final Map<String,Set<SpoolerMapping>> mappings
        = new HashMap<String, Set<SpoolerMapping>>();

    private SpoolerLookupTable()
    {
    }

    @Override
    public String toString()
    {
        return "SpoolerLookupTable";
    }

    public static SpoolerLookupTable sharedInstance()
    {
        return TABLE;
    }

    public synchronized void addMapping(String agentName, String serverPath, String agentPath)
    {
        getLog().debug(new StringBuilder("Add mapping: ")
            .append(" agent name (").append(agentName).append("), ")
            .append("server path (").append(serverPath).append("), ")
            .append("agent path (").append(agentPath).append(")").toString());

        // Creates the agent's set on first use. Adding an identical pair again has no effect
        // because of set equality.
        Set<SpoolerMapping> set = mappings.get(agentName);
        if ( set == null )
        {
            set = new HashSet<SpoolerMapping>();
            mappings.put(agentName, set);

        }
        set.add( new SpoolerMapping(serverPath, agentPath) );
    }

    /**
     * Scans the agent's set linearly, returning null when the agent is unknown or no mapping has
     * that server path. If several mappings share the server path, which one is returned depends
     * on HashSet iteration order.
     */
    public synchronized SpoolerMapping getMappingFor(String agentName, String serverPath)
    {
        Set<SpoolerMapping> set = mappings.get(agentName);
        if ( set != null )
        {
            for (SpoolerMapping sm : set)
            {
                if ( sm.server().equals(serverPath) )
                    return sm;
            }
        }

        return null;
    }

    private Log getLog()
    {
        return LogFactory.getLog(getClass());
    }
}

/*
 * Represents a spooler. It is a per-user working directory created under a server spool root and
 * mirrored by an agent-side path, and it carries a lifetime, metadata, guests and an assigned
 * agent. An instance comes from one of three constructors: built fresh from a SpoolerInfo and an
 * owner, which creates the directory and installs type, hidden and project metadata; copied from
 * another spooler; or read back from an ObjectInputStream in the same field order that save
 * writes, converting older agent-info and metadata forms on the way. Changing the agent goes
 * through setAgent, which may remap agentAbstractPath via SpoolerLookupTable and clears the cached
 * agentPath that getWorkingDirectory rebuilds on the agent side. Time-to-live and expiration are
 * changed together under the instance lock, and guests under the guest map's own lock.
 * Server-local forcing is governed by a flag that can only go from enabled to disabled.
 */
package com.raldanor.server.spoolers;

import com.raldanor.common.User;
import com.raldanor.common.io.IOUtils;
import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerInfo;
import com.raldanor.common.utils.RaldanorProperties;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.SessionValue;
import com.raldanor.server.services.AgentInfoImpl;
import com.raldanor.server.services.OldAgentInfoImpl;
import com.raldanor.server.services.OldAgentInfoImplSvn6543;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.time.DateFormatUtils;

public class SpoolerImpl implements Spooler
{
    /**
     * Util class that wraps an existing AgentInfo.<br>
     * The only thing this class changing is the local specifier that will be set to {@code true}.
     */
    public static class AgentInfoWrapper implements AgentInfo
    {
        /**
         * Every member except isLocal delegates to this; forceServerLocal(false) retrieves it
         * through getWrappedAgentInfo to undo the wrapping.
         */
        private final AgentInfo agentInfo;

        /**
         * Private, so only this class creates wrappers, which forceServerLocal does when forcing
         * the spooler onto the server.
         */
        private AgentInfoWrapper(final AgentInfo agentInfo)
        {
            this.agentInfo = agentInfo;
        }

        AgentInfo getWrappedAgentInfo()
        {
            return this.agentInfo;
        }

        @Override
        public String getName()
        {
            return this.agentInfo.getName();
        }

        @Override
        public String getAuthority()
        {
            return this.agentInfo.getAuthority();
        }

        @Override
        public String getUrl()
        {
            return this.agentInfo.getUrl();
        }

        @Override
        public boolean isLocal()
        {
            return true;
        }

        @Override
        public String getFile()
        {
            return this.agentInfo.getFile();
        }

        @Override
        public int hashCode()
        {
            return this.agentInfo.hashCode();
        }

        /**
         * Delegates to the wrapped info with the argument unchanged, so hashCode and equals follow
         * the wrapped agent's own implementation.
         */
        @Override
        public boolean equals(final Object obj)
        {
            return this.agentInfo.equals(obj);
        }

        @Override
        public String toString()
        {
            // Produces AgentInfo[<url>/<name>, isLocal=true, authority=<authority>]; the isLocal
            // part is a constant, matching isLocal above.
            return new StringBuilder("AgentInfo[").append(getUrl()).append("/").append(getName()).append(", isLocal=true").append(", authority=").append(getAuthority()).append("]").toString();
        }
    }

    private static final long serialVersionUID = 5489633922016335780L;

    /**
     * Parent directory name that getSpoolerParentDirName uses when the owner is null or has a void
     * username.
     */
    private static final String SPOOLER_PATH_DEFAULT_USERNAME = "_default";
    /**
     * Captured once at class load; toString formats the creation and expiration times in this
     * zone.
     */
    private static final TimeZone DEFAULT_TZ = TimeZone.getDefault();

    /**
     * Keys that setMetadata and removeMetadata refuse to change; the constructors put into the
     * metadata map directly and so are not subject to this check.
     */
    private static final Set<String> readonlyMetadataSet = new HashSet<>(Arrays.asList(Spooler.EF_READONLY_METADATA_NAMES));

    /**
     * Created on first use by getLog, so callers never need to set it before logging.
     */
    private transient Log log;

    private String alias;

    /**
     * Absolute expiry instant in epoch milliseconds, changed together with timeToLive by the
     * lifetime setters.
     */
    private long expirationTime;
    /**
     * Relative lifetime in milliseconds; Long.MAX_VALUE marks a never-ending spooler, and canLive
     * also treats 0 as unlimited. The -1 start value stays until a constructor or setter replaces
     * it.
     */
    private long timeToLive = -1;

    /**
     * Holds a duplicate made by setUser, so later changes to the caller's User object do not reach
     * it; null until an owner is set.
     */
    private User owner;

    /**
     * False for spoolers built in memory; only the stream constructor can restore another value.
     */
    private final boolean shared;

    /**
     * May be an AgentInfoWrapper while the spooler is forced server-local.
     */
    private AgentInfo agentInfo;

    private final long creationTime;

    /**
     * Keyed by metadata key; the metadata accessors guard it with the instance monitor.
     */
    private final Map<String, Spooler.Metadata> metadata;
    /**
     * Keyed by guest id; the guest mutators lock on this map itself rather than on the spooler.
     */
    private final Map<String, SpoolerGuest> guests;

    /**
     * @deprecated metadata is used instead
     */
    @Deprecated
    private transient Map<String, Object> attributes;

    /**
     * Located through Utils.locate on first use and cached here.
     */
    private transient ServiceDefinitionStore store;

    // this SpoolerImpl is created server-side, so the base path must be the server one
    private final File serverBasePath;
    /**
     * The spooler's own directory, <spool base>/<owner name or _default>/<unique name>; its name
     * is the inner name used for equality and hashing.
     */
    private final File serverPath;

    /**
     * Agent-side path before per-agent expansion, built from the agent path followed by
     * getBaseSubPath.
     */
    private File agentAbstractPath;
    /**
     * Cached expansion of agentAbstractPath, filled by getWorkingDirectory on the agent side and
     * cleared whenever useAgent remaps the path.
     */
    private File agentPath;

    /*
     * serverLocalEnabled allows a server local session to be launched if the target queue is configured as server local.<br>
     * A session with an external target queue cannot be moved to server local.<br> Once disabled it cannot be enabled again.
     */
    private boolean serverLocalEnabled = true;

    /**
     * Reads fields in exactly the order save writes them, so reordering either side misaligns the
     * stream. The attributes map is not part of the stream and starts empty.
     */
    public SpoolerImpl(final ServiceDefinitionStore store, final ObjectInputStream in) throws ClassNotFoundException, IOException
    {
        this.attributes = new ConcurrentHashMap<>();

        this.serverBasePath = (File) in.readObject();
        this.serverPath = (File) in.readObject();
        this.agentAbstractPath = (File) in.readObject();

        // migrates old agent info types
        Object value = in.readObject();
        // Older serialized agent-info classes are converted to AgentInfoImpl before the cast
        // below; any other AgentInfo is used as read.
        if ((value instanceof OldAgentInfoImpl)) {
            value = new AgentInfoImpl((OldAgentInfoImpl) value);
        } else if ((value instanceof OldAgentInfoImplSvn6543)) {
            value = new AgentInfoImpl((OldAgentInfoImplSvn6543) value);
        }

        this.agentInfo = (AgentInfo) value;
        this.alias = in.readUTF();
        this.creationTime = in.readLong();
        this.expirationTime = in.readLong();
        this.shared = in.readBoolean();
        this.owner = User.readUser(in);

        try
        {
            this.timeToLive = in.readLong();
        }
        catch (final Exception e)
        {
            // this code part is to manage older spoolers without the 'timeToLive'
            // in such a case the 'timeToLive' is set to be equal to the difference between
            // 'creationTime' and 'expirationTime'
            getLog().warn("Old spooler without 'sysTTL'", e);
            // For example, creationTime 1000 and expirationTime 61000 give a timeToLive of 60000.
            this.timeToLive = this.expirationTime - this.creationTime;
        }

        this.metadata = readMetadata(in);
        // Make sure we always install an EF_SPOOLER_TYPE metadata!
        // for old, recursive and upload spoolers this metadata is not always
        // installed on purpose.
        if (!this.metadata.containsKey("EF_SPOOLER_TYPE"))
        {
            this.metadata.put("EF_SPOOLER_TYPE", new Metadata("EF_SPOOLER_TYPE", "data"));
        }
        // Like readMetadata, readGuests does not return null: a failed read yields an empty map.
        this.guests = readGuests(in);

        // when read from the serialized store the server-local should not be forced.
        setServerLocalEnabled(false);
    }

    /**
     * Looked up on first use and cached in the transient field, so the stream constructor needs no
     * store wiring.
     */
    private ServiceDefinitionStore getServiceDefinitionStore()
    {
        if (this.store == null)
        {
            this.store = Utils.locate(ServiceDefinitionStore.class);
        }
        return this.store;
    }

    /**
     * Any exception from the read, including a ClassCastException when the object is not a
     * HashMap, is logged at info level and replaced by an empty guest map.
     */
    @SuppressWarnings("unchecked")
    private Map<String, SpoolerGuest> readGuests(final ObjectInputStream in)
    {
        Map<String, SpoolerGuest> readGuests = null;
        try
        {
            readGuests = (HashMap<String, SpoolerGuest>) in.readObject();
        }
        catch (final Exception e)
        {
            // getInnerName needs serverPath, which the stream constructor has already read by the
            // time this runs.
            final String username = (this.owner != null) ? this.owner.getUsername() : "UNKNOWN";
            if (getLog().isInfoEnabled())
            {
                getLog().info(new StringBuilder("Spooler (").append(getInnerName()).append(") + owner (").append(username).append(")").append(" has no 'guests' - integrating with a new empty guest Set").toString());
            }
            readGuests = createGuestMap();
        }

        return readGuests;
    }

    /*
     * new access point to create a Guest Map
     *
     * NOTE it is not strictly necessary to use a synchronized version (since RaldaNor manages the access to this particular
     * object) but for this reason, in order to prevent strange results in case of strange concurrent accessing we need to run
     * the internal loops within synchronized blocks
     */
    private static Map<String, SpoolerGuest> createGuestMap()
    {
        return new HashMap<>();
    }

    /**
     * Accepts either an old map of String values, converted by migrateOldMetadata, or a map
     * already holding Metadata; the first value that is a String or Metadata decides the form for
     * the whole map. A failed read, a null or empty map, or one whose values are all of other
     * types yields a new empty map.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Metadata> readMetadata(final ObjectInputStream in)
    {
        Map<String, Metadata> tmpMetadata = null;
        Map<String, ?> tmpRawMetadata = null;
        try
        {
            tmpRawMetadata = (Map<String, ?>) in.readObject();
        }
        catch (final Exception e)
        {
            final String username = (this.owner != null) ? this.owner.getUsername() : "UNKNOWN";
            if (getLog().isInfoEnabled())
            {
                getLog().info(new StringBuilder("Spooler (").append(getInnerName()).append(") + owner (").append(username).append(")").append(" has no 'metadata' - integrating with a new metadata Map").toString());
            }
        }

        /*
         * new map initialization
         */
        if (tmpRawMetadata != null && !tmpRawMetadata.isEmpty())
        {
            for (final Object value : tmpRawMetadata.values())
            {
                if (value instanceof String)
                {
                    tmpMetadata = migrateOldMetadata((Map<String, String>) tmpRawMetadata);
                    break;
                }
                else if (value instanceof Metadata)
                {
                    tmpMetadata = (Map<String, Metadata>) tmpRawMetadata;
                    break;
                }
            }
        }

        if (tmpMetadata == null)
        {
            tmpMetadata = createMetadataMap();
        }

        return tmpMetadata;
    }

    /**
     * Wraps each old key/value pair in a Metadata under the same key; for example EF_SPOOLER_TYPE
     * -> data becomes Metadata(EF_SPOOLER_TYPE, data).
     */
    private static Map<String, Metadata> migrateOldMetadata(
            final Map<String, String> tmpMetadataOld)
    {
        final Map<String, Metadata> result = createMetadataMap();
        for (final Map.Entry<String, String> entry : tmpMetadataOld.entrySet())
        {
            result.put(entry.getKey(), new Metadata(entry.getKey(), entry.getValue()));
        }

        return result;
    }

    /**
     * Constructor
     *
     * @param info {@link SpoolerInfo} object
     * @param owner request owner
     */
    @SuppressFBWarnings(
            value = "NP_NULL_ON_SOME_PATH",
            justification = "We rely on Utils.locate not returning a null value")
    protected SpoolerImpl(final ServiceDefinitionStore store, final SpoolerInfo info, final User owner)
    {
        // safe, parent directory will be returned
        this.serverBasePath = new File(Utils.expand(info.serverPath()));

        // it is safe to handle the file, directories are created at this point
        this.serverPath = createSpoolerDir(this.serverBasePath.getAbsolutePath(), info.type(), owner);

        // Must follow serverPath, because getBaseSubPath reads its parent and own name; the owner
        // parameter is passed because setUser has not run yet.
        this.agentAbstractPath = expandAgentPath(info.agentPath(), getBaseSubPath(), owner);

        this.alias = "";
        this.creationTime = System.currentTimeMillis();

        // using the new Collection classes:
        this.attributes = new ConcurrentHashMap<>();
        this.metadata = createMetadataMap();
        this.guests = createGuestMap();

        this.shared = false;

        // Long.MAX_VALUE from the info makes the spooler never-ending; any other value sets the
        // expiration to now plus that value.
        setTimeToLive(info.timeToLive());

        // a null owner is skipped; set before the agent, whose mapped path is expanded with it
        setUser(owner);
        // A null agent from the lookup is stored as is and skips the lookup-table remapping in
        // setAgent.
        setAgent(getServiceDefinitionStore().getAgentInfo(info.agentName()));

        // set metadata (hidden/type)
        this.metadata.put("EF_SPOOLER_TYPE", new Metadata("EF_SPOOLER_TYPE", info.type()));
        // Stores the hidden flag as the text true or false, which isHidden parses back.
        this.metadata.put("EF_SPOOLER_HIDDEN", new Metadata("EF_SPOOLER_HIDDEN", String.valueOf(info.hidden())));

        // The project is Default unless the ef.spooler.default.project property supplies another
        // value.
        final String spoolerDefaultProject = Utils.getProperty("ef.spooler.default.project", "Default");
        this.metadata.put("EF_SPOOLER_PROJECT", new Metadata("EF_SPOOLER_PROJECT", spoolerDefaultProject));

        setServerLocalEnabled(true);
    }

    /**
     * A null owner leaves the agent path unexpanded. For example, an expanded /agents/spool with
     * sub path alice/tmp123.ef gives /agents/spool/alice/tmp123.ef.
     */
    private File expandAgentPath(final String agentPath,
                                 final String subPath,
                                 final User owner)
    {
        // the agent path is expanded with the owner's session properties
        // and the spooler sub path is appended to it
        final RaldanorProperties efprops = new RaldanorProperties(false);
        final String expandedAgentPath = (owner != null)
                ? efprops.getProperty(agentPath, getUserSessionProperties(owner))
                : agentPath;

        return new File(expandedAgentPath, subPath);
    }

    /**
     * Two-level relative path, owner directory then spooler directory, such as alice + separator +
     * tmp123.ef, so the agent path mirrors the layout below the server base.
     */
    private String getBaseSubPath()
    {
        return new StringBuilder(this.serverPath.getParentFile().getName()).
                append(File.separator).
                append(serverPath.getName()).
                toString();
    }

    /**
     * Copy Constructor
     *
     * @param spooler Spooler
     */
    protected SpoolerImpl(final SpoolerImpl spooler)
    {
        // Shares the source's server directories and creation time but starts with empty metadata,
        // guests and attributes. It leaves agent, alias, owner, agent paths and lifetime fields at
        // their field defaults.
        this.serverBasePath = spooler.getServerBasePath();
        this.serverPath = spooler.getServerPath();

        this.creationTime = spooler.creationTime();

        // using the new Collection classes
        this.attributes = new ConcurrentHashMap<>();
        this.metadata = createMetadataMap();
        this.guests = createGuestMap();

        this.shared = false;

        // The flag starts true, so this copies the source's state: once disabled there, it is
        // disabled here too.
        setServerLocalEnabled(spooler.isServerLocalEnabled());
    }

    /**
     * Create the Map used to store metadata information internally
     * NOTE it is not strictly necessary to use a synchronized version
     * (since RaldaNor manages the access to this particular
     * object) but for this reason, in order to prevent strange
     * results in case of strange concurrent accessing we need to run
     * the internal loops within synchronized blocks. Please notice again that
     * we have to access explicitly the internal metadata map to manage raw Strings.
     *
     * @return Map<String, Metadata>
     */
    private static Map<String, Metadata> createMetadataMap()
    {
        return new HashMap<>();
    }

    @Override
    public void resetAgent(final SpoolerInfo info)
    {
        if (info != null)
        {
            if (getLog().isDebugEnabled())
            {
                getLog().debug(new StringBuilder("SpoolerInfo (").append(info).append(")").toString());
            }

            // Looked up outside the lock. The switch happens only when the agent exists and is
            // either remote or server-local is still enabled, so this method does not move a
            // spooler whose flag was cleared onto a local agent.
            final AgentInfo newAgentInfo = getServiceDefinitionStore().getAgentInfo(info.agentName());

            synchronized (this)
            {
                if (newAgentInfo != null && (!newAgentInfo.isLocal() || isServerLocalEnabled()))
                {
                    setAgent(newAgentInfo);
                }
            }
        }
    }

    @Override
    public void resetTTL(final SpoolerInfo info)
    {
        if (info != null)
        {
            if (getLog().isDebugEnabled())
            {
                getLog().debug(new StringBuilder("SpoolerInfo (").append(info).append(")").toString());
            }

            synchronized (this)
            {
                // Restarts the lifetime from now: a ttl of 60000 gives an expiration one minute
                // after this call.
                setTimeToLive(info.timeToLive());
            }
        }
    }

    private void setTimeToLive(final long ttl)
    {
        // check if ttl is MAX_VALUE
        if (ttl == Long.MAX_VALUE)
        {
            // set neverending ttl
            setNeverEndingTTL();
        }
        else
        {
            synchronized (this)
            {
                this.timeToLive = ttl;
                // For example, ttl 3600000 at time T gives expirationTime T+3600000; a negative
                // ttl gives an expiration already in the past.
                this.expirationTime = System.currentTimeMillis() + this.timeToLive;
            }
        }

        if (getLog().isDebugEnabled())
        {
            getLog().debug(new StringBuilder("timeToLive (").append(this.timeToLive).append("), expirationTime (").append(this.expirationTime).append(")").toString());
        }
    }

    @Override
    public void extendTTL(final long ttl)
    {
        if (ttl == Long.MAX_VALUE)
        {
            setNeverEndingTTL();
        }
        else
        {
            synchronized (this)
            {
                // if it lives forever, extend the timeToLive and reset the expiration time
                if (livesForever())
                {
                    // A never-ending spooler has no finite remaining time, so the new ttl simply
                    // restarts the lifetime from now.
                    this.setTimeToLive(ttl);
                }
                else
                {
                    // we always work with relative time
                    this.setTimeToLive(ttl + this.getExpirationTime() - System.currentTimeMillis());
                }
            }
        }
    }

    private void setNeverEndingTTL()
    {
        getLog().debug(new StringBuilder("Setting neverending TTL on spooler ").append(this.getName()).toString());
        // set the expiration to a far date instead of using the Long.MAX_VALUE constant...
        // ...this also for avoiding overflow issues!
        final GregorianCalendar calendar = new GregorianCalendar();
        // Set the calendar to the max date allowed
        calendar.set(9999, 0, 1);
        synchronized (this)
        {
            this.timeToLive = Long.MAX_VALUE;
            // The expiration becomes 1 January 9999 at the current time of day in the default
            // zone, while timeToLive carries the Long.MAX_VALUE marker that livesForever checks.
            this.expirationTime = calendar.getTimeInMillis();
        }
    }

    @Override
    public void setExpirationTime(final long expirationTime)
    {
        synchronized (this)
        {
            this.expirationTime = expirationTime;
            // Derives the relative ttl from the absolute time, so an expiration 1000 ms in the
            // past yields ttl -1000 and canLive returns false.
            this.timeToLive = this.expirationTime - System.currentTimeMillis();
        }

        if (getLog().isDebugEnabled())
        {
            getLog().debug(new StringBuilder("Spooler (").append(getInnerName()).append("), timeToLive (").append(this.timeToLive).append("), expirationTime (").append(expirationTime).append(")").toString());
        }
    }

    /**
     * Sets both values as given without deriving one from the other, so the caller decides whether
     * they agree.
     */
    protected void setExpirationTTLTimes(final long expirationTime, final long timeToLive)
    {
        synchronized (this)
        {
            this.expirationTime = expirationTime;
            this.timeToLive = timeToLive;
        }

        if (getLog().isDebugEnabled())
        {
            getLog().debug(new StringBuilder("Spooler (").append(getInnerName()).append("), timeToLive (").append(this.timeToLive).append("), expirationTime (").append(expirationTime).append(")").toString());
        }
    }

    /**
     * Builds <base>/<owner name>/<unique name> and creates both levels, throwing
     * SpoolerCreateException when mkdirs fails. The base is the expanded path, or the
     * EF_SPOOLER_DIR property when expandDir rejects it.
     */
    protected synchronized File createSpoolerDir(final String spoolerBasePath, final String type, final User owner)
    {
        final String expandedSpoolerBasePath = expandDir(spoolerBasePath, Utils.getProperty("EF_SPOOLER_DIR"), owner);
        final String spoolerParentName = getSpoolerParentDirName(owner);
        getLog().debug(new StringBuilder("Spooler base (").append(expandedSpoolerBasePath).append("), parent directory (").append(spoolerParentName).append(")").toString());

        final File spoolerParentDir = new File(expandedSpoolerBasePath, spoolerParentName);
        if (!spoolerParentDir.exists())
        {
            if (!spoolerParentDir.mkdirs())
            {
                getLog().warn(new StringBuilder("Unable to create (").append(spoolerParentDir).append(") directory or one of its parents").toString());
                throw new SpoolerCreateException(spoolerParentDir);
            }
        }

        // Type data gives suffix .ef; any other type, such as upload, gives .upload.ef.
        String suffix = ".ef";
        if (!"data".equals(type))
        {
            suffix = new StringBuilder(".").append(type).append(suffix).toString();
        }

        String spoolerName;
        try
        {
            // createTempFile only reserves a unique name in the parent directory; the file is
            // deleted and a directory of that name is created below.
            final File f = File.createTempFile("tmp", suffix, spoolerParentDir);
            spoolerName = f.getName();
            if (!f.delete())
            {
                getLog().error(String.format("Unable to delete tmp file '%s'", f));
            }
        }
        catch (final IOException io)
        {
            getLog().error(new StringBuilder("Unable to create the spooler temp file beneath (").append(spoolerParentDir).append(")").toString(), io);
            // fallback on previous behaviour
            spoolerName = new StringBuilder("tmp").append(this.creationTime).append(suffix).toString();
        }

        final File spoolerDir = new File(spoolerParentDir, spoolerName);
        if (!spoolerDir.exists())
        {
            if (!spoolerDir.mkdirs())
            {
                getLog().warn(new StringBuilder("Unable to create (").append(spoolerDir).append(") directory or one of its parents").toString());
                throw new SpoolerCreateException(spoolerDir);
            }
        }

        getLog().debug(new StringBuilder("Created spooler directory ( ").append(spoolerDir).append(")").toString());

        return spoolerDir;
    }

    @Override
    public String getName()
    {
        // An alias that Utils.isVoid does not treat as void replaces the directory name; otherwise
        // the inner name is returned.
        if (hasAlias())
        {
            return getAlias();
        }

        return getInnerName();
    }

    @Override
    public void setName(final String alias)
    {
        setAlias(alias);
    }

    protected boolean hasAlias()
    {
        return !Utils.isVoid(this.alias);
    }

    protected String getAlias()
    {
        return this.alias;
    }

    protected void setAlias(final String alias)
    {
        this.alias = alias;
    }

    private void useAgent(final String agentName)
    {
        final String absServerPath = getServerBasePath().getAbsolutePath();
        // Remaps only when SpoolerLookupTable has a mapping for this agent name and server base
        // path; without one, agentAbstractPath keeps its previous value.
        final SpoolerLookupTable.SpoolerMapping mapping = SpoolerLookupTable.sharedInstance().getMappingFor(agentName, absServerPath);
        if (getLog().isDebugEnabled())
        {
            getLog().debug(new StringBuilder("Spooler(").append(getInnerName()).append(") - useAgent (").append(agentName).append("), server base path (").append(absServerPath).append(") has mapping(").append(mapping).append(")").toString());
        }
        if (mapping != null)
        {
            // getOwner may be null, in which case the mapped agent path is used unexpanded.
            this.agentAbstractPath = expandAgentPath(mapping.agent(), getBaseSubPath(), getOwner());
            // will be set at the first call to 'getWorkingDirectory'
            this.agentPath = null;
        }
    }

    protected void setAgent(final AgentInfo agentInfo)
    {
        // A null agent is stored without any remapping.
        this.agentInfo = agentInfo;
        if (this.agentInfo != null)
        {
            useAgent(this.agentInfo.getName());
        }
    }

    @Override
    public AgentInfo getAgent()
    {
        return this.agentInfo;
    }

    @Override
    public synchronized void save(final ObjectOutputStream out) throws IOException
    {
        // Field order must match the stream constructor. The instance lock keeps the lifetime and
        // metadata setters out during the write, and log, store and attributes are not written.
        out.writeObject(this.serverBasePath);
        out.writeObject(this.serverPath);
        out.writeObject(this.agentAbstractPath);
        out.writeObject(this.agentInfo);
        out.writeUTF(this.alias);
        out.writeLong(this.creationTime);
        out.writeLong(this.expirationTime);
        out.writeBoolean(this.shared);
        out.writeObject(this.owner);
        out.writeLong(this.timeToLive);
        out.writeObject(this.metadata);
        out.writeObject(this.guests);
    }

    @Override
    public long creationTime()
    {
        return this.creationTime;
    }

    @Override
    public long ttl()
    {
        return getTimeToLive();
    }

    @Override
    public long lifeTime()
    {
        return getExpirationTime();
    }

    @Override
    public synchronized boolean canLive()
    {
        // A ttl of 0 or Long.MAX_VALUE means unlimited. Otherwise the spooler lives while now is
        // before expirationTime: an expiration 5000 ms ahead gives true, and one 1 ms behind gives
        // false.
        boolean canLive = ttl() == 0 || livesForever();
        if (!canLive)
        {
            canLive = System.currentTimeMillis() < getExpirationTime();
        }

        return canLive;
    }

    protected long getTimeToLive()
    {
        return this.timeToLive;
    }

    protected long getExpirationTime()
    {
        return this.expirationTime;
    }

    /**
     * {@inheritDoc}
     *
     * @see Spooler#getUser()
     */
    @Override
    @Deprecated
    public User getUser()
    {
        return this.owner;
    }

    private void setUser(final User user)
    {
        // A null user leaves the current owner unchanged.
        if (user == null)
        {
            return;
        }

        this.owner = user.duplicate();
    }

    /**
     * {@inheritDoc}
     *
     * @see Spooler#getOwnerName()
     */
    @Override
    public String getOwnerName()
    {
        return this.owner != null ? this.owner.getUsername() : "";
    }

    String getSpoolerParentDirName(final User user)
    {
        // For example, user alice gives alice; a null user or a void username gives _default.
        String name = SPOOLER_PATH_DEFAULT_USERNAME;
        // NOTE: check if the user has a valid name
        if (user != null && !Utils.isVoid(user.getUsername()))
        {
            name = user.getUsername();
        }

        if (getLog().isDebugEnabled())
        {
            getLog().debug(new StringBuilder("using username (").append(name).append(") to create spooler dir").toString());
        }

        return name;
    }

    /**
     * Returns the expanded base only when it is fully expanded and writable, or when it does not
     * exist yet but its parent is writable. Every other case returns defaultDir. A
     * not-yet-existing base is created later by the mkdirs in createSpoolerDir.
     */
    private String expandDir(final String abstractDir, final String defaultDir, final User user)
    {
        // retrieves the session values stored in the user object
        final Properties userSessionSettings = getUserSessionProperties(user);

        // check if abstractDir has been expanded
        final String dynamicBasedir = Utils.expand(abstractDir, userSessionSettings);
        if (!Utils.isExpanded(dynamicBasedir, "$"))
        {
            getLog().warn(
                    new StringBuilder("Spooler root dir has not been expanded (").
                            append(dynamicBasedir).append("), ").
                            append("returning default spooler dir ").
                            append("(").append(defaultDir).append(")").
                            toString());
            return defaultDir;
        }

        // dynamicBasedir has been expanded
        final File dynamicBasedirFile = new File(dynamicBasedir);
        if (!dynamicBasedirFile.exists())
        {
            // check if the EF Server user can write in the parent directory
            final File parentDynBasedirFile = dynamicBasedirFile.getParentFile();
            if (parentDynBasedirFile == null || !parentDynBasedirFile.canWrite())
            {
                getLog().warn(
                        new StringBuilder("Spooler root dir (").
                                append(dynamicBasedir).
                                append(") does not exist. EF Server user cannot write into the parent dir.").
                                toString());
                return defaultDir;
            }

            // can write in the parent dir
            return dynamicBasedir;
        }

        // dynamicBasedir exists
        // check if the EF server user has got write permissions
        if (dynamicBasedirFile.canWrite())
        {
            return dynamicBasedir;
        }

        getLog().warn(
                new StringBuilder("EF Server user cannot write into the Spooler root dir (").
                        append(dynamicBasedir).append(")").
                        toString());
        return defaultDir;
    }

    /**
     * Each session value is stored through its toString, and EF_USER is set afterwards, so a
     * session setting of that name is replaced by the username. A null user gives an empty
     * Properties.
     */
    Properties getUserSessionProperties(final User user)
    {
        final Properties userSessionSettings = new Properties();

        if (user != null)
        {
            final Map<String, SessionValue> sessionSettings = user.getSessionSettings();

            // copies the session settings into the properties
            for (final Map.Entry<String, SessionValue> entry : sessionSettings.entrySet())
            {
                userSessionSettings.setProperty(entry.getKey(), entry.getValue().toString());
            }

            // sets the username
            if (!Utils.isVoid(user.getUsername()))
            {
                userSessionSettings.setProperty("EF_USER", user.getUsername());
            }

            return userSessionSettings;
        }

        return userSessionSettings;
    }

    @Override
    public String getBaseDir()
    {
        // Two levels up from the spooler directory, past the owner directory; /spool/alice/tmp1.ef
        // gives /spool.
        return this.serverPath.getParentFile().getParentFile().getAbsolutePath();
    }

    @Override
    public String getURI()
    {
        return new StringBuilder("spooler://").append(getWorkingDirectory().getAbsolutePath().replace("\\", "/")).toString();
    }

    @Override
    public File getWorkingDirectory()
    {
        final File workingDir;

        // check where we are
        if (Utils.makeUtils().onAgentSide())
        {
            if (this.agentPath == null)
            {
                final String agentPathStr = Utils.expand(getAgentAbstractPath().getPath());
                this.agentPath = new File(agentPathStr);
            }
            workingDir = this.agentPath;
        }
        else
        {
            workingDir = this.serverPath;
        }

        return workingDir;
    }

    protected File getServerBasePath()
    {
        return this.serverBasePath;
    }

    protected File getServerPath()
    {
        return this.serverPath;
    }

    protected void setAgentAbstractPath(final File agentAbstractPath)
    {
        this.agentAbstractPath = agentAbstractPath;
    }

    protected File getAgentAbstractPath()
    {
        return this.agentAbstractPath;
    }

    protected File getAgentPath()
    {
        return this.agentPath;
    }

    protected void setAgentPath(final File agentPath)
    {
        this.agentPath = agentPath;
    }

    @Override
    public int length()
    {
        return length(true);
    }

    @Override
    public int length(final boolean countHiddenFiles)
    {
        // Returns -1 when there is no working directory and 0 when listFiles returns null (not a
        // directory or unreadable). Otherwise it counts the entries, skipping those
        // IOUtils.isHidden flags when countHiddenFiles is false.
        int len = -1;
        if (getWorkingDirectory() != null)
        {
            final File[] files = getWorkingDirectory().listFiles();
            len = 0;
            if (files != null)
            {
                if (!countHiddenFiles)
                {
                    for (int i = 0; i < files.length; i++)
                    {
                        if (!IOUtils.isHidden(files[i]))
                        {
                            len++;
                        }
                    }

                    return len;
                }

                len = files.length;
            }
        }

        return len;
    }

    protected User getOwner()
    {
        return this.owner;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj instanceof SpoolerImpl)
        {
            final SpoolerImpl s = (SpoolerImpl) obj;
            // Equality uses only the server directory name, ignoring alias, owner and parent path;
            // hashCode below matches it.
            return getInnerName().equals(s.getInnerName());
        }

        return false;
    }

    protected String getInnerName()
    {
        return this.serverPath.getName();
    }

    @Override
    public int hashCode()
    {
        return getInnerName().hashCode();
    }

    @Override
    public String toString()
    {
        return new StringBuilder("Spooler(dir=").
                append(getWorkingDirectory()).append(", ").
                append("CreationTime=(").append(DateFormatUtils.format(creationTime(), "yyyy-MM-dd HH:mm:ss", DEFAULT_TZ)).append("), ").
                append("Expiration=(").append(DateFormatUtils.format(getExpirationTime(), "yyyy-MM-dd HH:mm:ss", DEFAULT_TZ)).append("), ").
                append("TTL=(").append(getTimeToLive()).append("), ").
                append("Type=").append(getType()).
                append(")").
                toString();
    }

    @Override
    public String getType()
    {
        // Reads EF_SPOOLER_TYPE directly; the stream constructor and the SpoolerInfo constructor
        // both install that entry before any call.
        final Metadata m = getMetadata("EF_SPOOLER_TYPE");
        return m.getValue();
    }

    @Override
    @Deprecated
    public void setAttribute(final String key, final Object value)
    {
        // A null key is ignored and a null value removes the key, since ConcurrentHashMap accepts
        // neither null keys nor null values.
        if (key != null)
        {
            if (value == null)
            {
                getAttributesMap().remove(key);
            }
            else
            {
                getAttributesMap().put(key, value);
            }
        }
    }

    @Deprecated
    protected Map<String, Object> getAttributesMap()
    {
        // Rebuilt on demand, so the deprecated attributes start empty whenever the field is null.
        if (this.attributes == null)
        {
            this.attributes = new ConcurrentHashMap<>();
        }

        return this.attributes;
    }

    @Override
    @Deprecated
    public Object getAttribute(final String key)
    {
        return getAttributesMap().get(key);
    }

    /**
     * {@inheritDoc}
     *
     * @see com.raldanor.common.service.RemoteObject#refresh()
     */
    @Override
    public void refresh()
    {
        // no need to do anything here
    }

    private Log getLog()
    {
        if (this.log == null)
        {
            this.log = LogFactory.getLog(SpoolerImpl.class);
        }

        return this.log;
    }

    @Override
    public SpoolerGuest getGuest(final String user)
    {
        synchronized (this.guests)
        {
            // Returns the stored guest object itself, so changes to it affect this spooler.
            return this.guests.get(user);
        }
    }

    @Override
    public Set<SpoolerGuest> getGuests()
    {
        synchronized (this.guests)
        {
            // Returns a new set, not a view; the guest objects inside are the stored ones.
            return new HashSet<>(this.guests.values());
        }
    }

    @Override
    public void setGuests(final Set<SpoolerGuest> guests)
    {
        synchronized (this.guests)
        {
            // Replaces all guests; guests sharing an id collapse to the last one iterated.
            this.guests.clear();
            for (final SpoolerGuest spoolerGuest : guests)
            {
                this.guests.put(spoolerGuest.getId(), spoolerGuest);
            }
        }
    }

    @Override
    public void add(final SpoolerGuest guest)
    {
        synchronized (this.guests)
        {
            this.guests.put(guest.getId(), guest);
        }
    }

    @Override
    public void remove(final SpoolerGuest guest)
    {
        synchronized (this.guests)
        {
            this.guests.remove(guest.getId());
        }
    }

    @Override
    public boolean hasGuest(final String user)
    {
        // A null user is never reported as a guest.
        if (user != null && this.getGuestsMap().get(user) != null)
        {
            return true;
        }

        return false;
    }

    protected Map<String, SpoolerGuest> getGuestsMap()
    {
        return this.guests;
    }

    @Override
    public boolean belongsTo(final User user)
    {
        // False when there is no owner; otherwise User.equals decides.
        if (this.getOwner() != null && this.getOwner().equals(user))
        {
            return true;
        }

        return false;
    }

    @Override
    public void setGroupGuests(final String group, final Map<String, String> users)
    {
        // First adds or updates every listed user, setting its real name and adding the group;
        // then removes the group from each guest not in the map and drops guests left with no
        // group. For example, with group ops and users {bob}: alice in ops and dev loses ops but
        // stays, carol only in ops is removed, and bob is added or updated. The nested add and
        // getGuest calls re-enter this lock.
        synchronized (this.guests)
        {
            for (final Map.Entry<String, String> user : users.entrySet())
            {
                final String username = user.getKey();
                final String realname = user.getValue();

                final SpoolerGuest newGuest;
                if (!hasGuest(username))
                {
                    newGuest = SpoolerGuest.newSpoolerGuest(username);
                    add(newGuest);
                }
                else
                {
                    newGuest = getGuest(username);
                }

                newGuest.setName(realname);
                newGuest.addGroup(group);
            }

            // removes from the given group the users that are not authorized anymore
            for (final Iterator<SpoolerGuest> iterator = this.getGuestsMap().values().iterator(); iterator.hasNext();)
            {
                final SpoolerGuest guest = iterator.next();
                // the given user is an old user
                if (!users.containsKey(guest.getId()))
                {
                    // remove from the group
                    guest.removeGroup(group);

                    // if the user does not belong anymore to any groups, then remove from the list
                    if (guest.getGroups().isEmpty())
                    {
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // while walking the map's values.
                        iterator.remove();
                    }
                }
            }
        }
    }

    @Override
    public synchronized Metadata getMetadata(final String key)
    {
        return this.metadata.get(key);
    }

    @Override
    public synchronized void setMetadata(final String key, final String value)
    {
        setMetadata(new Metadata(key, value));
    }

    @Override
    public synchronized void setMetadata(final Metadata md)
    {
        final String metadataKey = md.getKey();
        // A read-only key is logged as a warning and ignored, with no exception thrown to the
        // caller.
        if (isReadOnly(metadataKey))
        {
            getLog().warn(new StringBuilder("Spooler (").append(getURI()).append(") - metadata (").append(metadataKey).append(") cannot be changed.").toString());
        }
        else
        {
            this.metadata.put(metadataKey, md);
        }
    }

    protected final boolean isReadOnly(final String metadataKey)
    {
        return readonlyMetadataSet.contains(metadataKey);
    }

    @Override
    public synchronized void setMetadata(final Map<String, Metadata> map)
    {
        // Only the values matter: each Metadata is stored under its own key, not the map key, and
        // read-only keys are skipped one by one.
        for (final Metadata metadata : map.values())
        {
            setMetadata(metadata);
        }
    }

    @Override
    public synchronized void removeMetadata(final String key)
    {
        if (isReadOnly(key))
        {
            getLog().warn(new StringBuilder("Spooler (").append(getURI()).append(") - metadata (").append(key).append(") cannot be removed.").toString());
        }
        else
        {
            this.metadata.remove(key);
        }
    }

    protected Map<String, Metadata> getMetadataMap()
    {
        return this.metadata;
    }

    @Override
    public Collection<Metadata> getAllMetadata()
    {
        // An unmodifiable view of the stored values; it reflects later changes and is read without
        // the instance lock.
        return Collections.unmodifiableCollection(this.metadata.values());
    }

    @Override
    public boolean livesForever()
    {
        if (ttl() == Long.MAX_VALUE)
        {
            return true;
        }

        return false;
    }

    @Override
    public boolean isHidden()
    {
        final Metadata m = this.getMetadata("EF_SPOOLER_HIDDEN");

        // old or recursive spoolers don't store the hidden metadata
        if (m == null)
        {
            return false;
        }

        // Boolean.parseBoolean returns true only for true in any letter case, so any other text
        // counts as visible.
        return Boolean.parseBoolean(m.getValue());
    }

    @Override
    public boolean isDeleted()
    {
        // The check is made against the working directory for the side this runs on, agent or
        // server.
        return !getWorkingDirectory().exists();
    }

    @Override
    public void forceServerLocal(final boolean enable)
    {
        // Enabling wraps a remote agent so isLocal reports true, but only while server-local is
        // still enabled; an agent that is already local is left as is.
        if (enable && !getAgent().isLocal() && isServerLocalEnabled())
        {
            setAgent(new AgentInfoWrapper(getAgent()));
        }

        if (!enable)
        {
            /*
             * once it has been forced on the server ... it cannot be move on an external queue.
             */
            setServerLocalEnabled(false);
            // After disabling, the agent is unwrapped back to the one it wrapped, so isServerLocal
            // again follows that agent.
            if (getAgent() instanceof AgentInfoWrapper)
            {
                setAgent(((AgentInfoWrapper) getAgent()).getWrappedAgentInfo());
            }
        }
    }

    @Override
    public boolean isServerLocal()
    {
        return getAgent().isLocal();
    }

    protected boolean isServerLocalEnabled()
    {
        return this.serverLocalEnabled;
    }

    protected void setServerLocalEnabled(final boolean serverLocalEnabled)
    {
        // One-way latch: while true the new value is taken, and once false every call is ignored,
        // so the flag cannot be turned back on.
        if (this.serverLocalEnabled)
        {
            this.serverLocalEnabled = serverLocalEnabled;
        }
    }
}

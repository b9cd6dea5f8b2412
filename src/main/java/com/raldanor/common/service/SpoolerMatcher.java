/*
 * Evaluates query strings against Spoolers for AbstractMatcher by wrapping each spooler in a
 * SpoolerMatchedEntity. The entity turns resource names such as uri, owner, agent fields, creation
 * time, metadata.<key> and guests.username into lists of strings. Each list is computed once per
 * entity and cached. The two Q_ constants are ready-made queries built from Spooler's metadata
 * names.
 */
package com.raldanor.common.service;

import com.raldanor.common.utils.DateFormatter;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.spoolers.SpoolerGuest;
import com.quaronia.neutro.master.exceptions.InvalidTokenCreationException;
import com.quaronia.neutro.master.exceptions.InvalidTokenOperationException;
import com.quaronia.neutro.master.requirements.AbstractMatcher;
import com.quaronia.neutro.master.requirements.ComparableResource;
import com.quaronia.neutro.master.requirements.MatchedEntity;
import com.quaronia.neutro.master.requirements.Matcher;
import com.quaronia.neutro.master.requirements.StringComparableResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

public class SpoolerMatcher extends AbstractMatcher<Spooler> implements Matcher<Spooler> {

    /**
     * Produces the text metadata.EF_SPOOLER_TYPE == "data".
     */
    public final static String Q_DATA_SPOOLERS = "metadata." + Spooler.METADATA_SPOOLER_TYPE + " == \"" + Spooler.DATA_TYPE + "\"";
    /**
     * Produces metadata.EF_SPOOLER_HIDDEN != "true"; a spooler without that key supplies the
     * single value "" for the comparison.
     */
    public final static String Q_VISIBLE_SPOOLERS = "metadata." + Spooler.METADATA_SPOOLER_HIDDEN + " != \"true\"";

    /**
     * One entity per spooler per buildMatchedEntity call, so its caches live only as long as that
     * entity.
     */
    static class SpoolerMatchedEntity implements MatchedEntity {

        private final Spooler spooler;
        private final String id;

        /**
         * Filled lazily on the first metadata lookup; stays null until then.
         */
        private Map<String, Spooler.Metadata> metadataCache;
        /**
         * Caches every requested name, including unknown names whose value list is empty.
         */
        private final Map<String, List<String>> resourceCache;

        /**
         * The URI is read once here and later spooler changes do not alter the id.
         */
        public SpoolerMatchedEntity(final Spooler spooler) {
        	this.resourceCache = new HashMap<String, List<String>>();
            this.spooler = spooler;
            this.id  = spooler.getURI();
        }

        /**
         * Built once from getAllMetadata, so later metadata changes on the spooler are not seen;
         * for repeated keys the last one wins.
         */
        private Map<String, Spooler.Metadata> metadataCache() {

            if (metadataCache != null)
                return metadataCache;

            final Collection<Spooler.Metadata> allMetadata = spooler.getAllMetadata();
            metadataCache = new HashMap<String, Spooler.Metadata>(allMetadata.size());
            for (Spooler.Metadata metadata : allMetadata) {
                metadataCache.put(metadata.getKey(), metadata);
            }
            return metadataCache;
        }

        @Override
        public String getId()  {
            return id;
        }

    	@Override
    	public ComparableResource buildResource(final String resourceName) {
    		final List<String> values = resourceValue(resourceName);
    		ComparableResource resource =  new StringComparableResource(resourceName, values);
    		return resource;
    	}

        /**
         * The first matching name in the chain decides the values; a name matching none of them
         * gets an empty list. creationTime yields raw milliseconds, while creation-time yields an
         * RFC 3339 date string.
         */
        private List<String> resourceValue(final String resourceName) {

    		if (resourceCache.containsKey(resourceName))
    			return resourceCache.get(resourceName);

    		final List<String> values = new ArrayList<String>();

    		//Compute the values
    		if (resourceName.equals("uri"))
    			values.add(spooler.getURI());
    		else if (resourceName.equals("name"))
    			values.add(spooler.getName());
    		else if (resourceName.equals("owner"))
    			values.add(spooler.getOwnerName());			
    		else if (resourceName.equals("agent.name"))
    			values.add(spooler.getAgent().getName());
    		else if (resourceName.equals("agent.authority"))
    			values.add(spooler.getAgent().getAuthority());
    		else if (resourceName.equals("agent.local"))
    			values.add(String.valueOf(spooler.getAgent().isLocal()));
    		else if (resourceName.equals("creationTime"))
    			values.add(String.valueOf(spooler.creationTime()));    		
    		else if (resourceName.equals("creation-time"))
    			values.add(DateFormatter.formatDateAsRFC3339(spooler.creationTime()));
    		else if (resourceName.startsWith("metadata.")) {
    			// Strips the prefix, e.g. metadata.EF_SPOOLER_TYPE looks up the key
    			// EF_SPOOLER_TYPE.
    			final Spooler.Metadata metadata = metadataCache().get(resourceName.substring("metadata.".length()));
    			if (metadata != null)
    				values.add(metadata.getValue());
    			if (values.isEmpty())
    				values.add(""); //necessary to match for not exists
    		} else if (resourceName.equals("guests.username")) {
    			// One value per guest id; with no guests the list holds just "".
    			for(SpoolerGuest spoolerGuest : spooler.getGuests()) 
    				values.add(spoolerGuest.getId());
    			if (values.isEmpty())
     				values.add("");   			
    		}
    		
    		//cache it
    		resourceCache.put(resourceName, values);
    		return values;
    	}

        /**
         * True for every recognized name, since metadata and guest lookups fall back to "", and
         * false only for names resourceValue does not know.
         */
        @Override
        public boolean hasResource(final String resourceName) {
        	return !resourceValue(resourceName).isEmpty();
        }
    }


    /**
     * The query is parsed by the superclass constructor, which throws on invalid tokens or script
     * errors.
     */
    public SpoolerMatcher(String query) throws InvalidTokenCreationException, InvalidTokenOperationException, ScriptException {
        super(query, false);
        getEfLog().debug(String.format("Instantiated query (%s)", query));
    }

    @Override
    protected MatchedEntity buildMatchedEntity(final Spooler spooler) {
        return new SpoolerMatchedEntity(spooler);
    }

	protected Log getEfLog() {
		return LogFactory.getLog(getClass());
	}	

}

/*
 * Exposes a service to scriptlets through its URI and through the metadata the current user may
 * read. The user is fetched from the context on every call. Both metadata readers hold the lock on
 * the wrapped ServiceInfo while they consult AuthorizationChecks and read values. Equality, hash
 * code and string form all use the URI alone.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.MetadataInfo;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.HashMap;
import java.util.Map;

public class ServiceDetails
{
    private final ServiceInfo serviceInfo;

    /**
     * Rejects a missing ServiceInfo or URI at construction, so hashCode, equals and toString call
     * getURI without checking for null themselves.
     */
    protected ServiceDetails(final ServiceInfo serviceInfo)
    {
        if (serviceInfo == null)
        {
            throw new IllegalArgumentException("Null serviceInfo");
        }

        if (serviceInfo.getURI() == null)
        {
            throw new IllegalArgumentException("ServiceInfo cannot have null URI");
        }

        this.serviceInfo = serviceInfo;
    }

    private Log getLog()
    {
        return LogFactory.getLog(getClass());
    }

    @Override
    public final int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // For a URI hash h the result is 31 + h, for example 131 when h is 100. This matches
        // equals, which also compares only URIs.
        result = prime * result + serviceInfo.getURI().hashCode();
        return result;
    }

    @Override
    public final boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null)
        {
            return false;
        }

        if (!(obj instanceof ServiceDetails))
        {
            return false;
        }

        final ServiceDetails other = (ServiceDetails) obj;

        // Two wrappers around different ServiceInfo objects with the same URI are equal. Making
        // both methods final keeps subclasses from breaking this pairing.
        if (!serviceInfo.getURI().equals(other.serviceInfo.getURI()))
        {
            return false;
        }

        return true;
    }

    private static User getCurrentUser()
    {
        return
        ContextUtils.getContext().getUser();
    }

    public String getUri()
    {
        return serviceInfo.getURI();
    }

    public final Map<String, String> getAllMetadata()
    {
        final Map<String, String> metadataMap = new HashMap<String, String>();

        synchronized (serviceInfo)
        {
            for (final MetadataInfo metadata :
                    AuthorizationChecks.filterReadableServiceMetadata(getCurrentUser(),
                            serviceInfo,
                            getLog()))
            {
                // Only entries the filter lets through are copied. If two readable entries share
                // an attribute name, the later one overwrites the earlier.
                metadataMap.put(metadata.attribute(), metadata.value());
            }

            return metadataMap;
        }
    }

    public final String getMetadata(final String attribute)
    {
        final User user = getCurrentUser();

        synchronized (serviceInfo)
        {
            try
            {
                AuthorizationChecks.checkReadAuthorizationOnServiceMetadata(user,
                        serviceInfo,
                        attribute);
                final MetadataInfo m = serviceInfo.getMetadata(attribute);

                // An absent attribute and a denied read both return null, so callers cannot tell
                // the two apart.
                return ((m == null) ? null : m.value());
            }
            catch (final UnauthorizedOperationException e)
            {
                // A denied read is logged at warn level without the exception and is not rethrown;
                // the caller just receives null.
                getLog().warn("user (" + user.getUsername() + ") " +
                        "is not authorized to read metadata for spooler (" +
                        attribute + ")");

                return null;
            }
        }
    }

    @Override
    public final String toString()
    {
        return getUri();
    }
}

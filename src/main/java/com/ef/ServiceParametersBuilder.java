package com.ef;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Fluent builder that writes straight into the supplied map. It also keeps the output and error of
 * the last execute call.
 */
public class ServiceParametersBuilder {

    private final Map<String, String> map;
    private String asUser;
    private Element result;
    private EFError error;

    public static ServiceParametersBuilder newHashMap() {
        return new ServiceParametersBuilder(new HashMap<String, String>());
    }

    /**
     * The map must be mutable and is changed in place. build() returns this same instance, so
     * later puts still change it.
     */
    public ServiceParametersBuilder(Map<String, String> map) {
        this.map = map;
    }

    /**
     * A null value is stored only if the map accepts nulls. The HashMap from newHashMap does.
     */
    public ServiceParametersBuilder put(String key, String value) {
        map.put(key, value);
        return this;
    }

    public ServiceParametersBuilder putAll(Map<String, String> params) {
        if (null != params) {
            map.putAll(params);
        }
        return this;
    }

    /**
     * Key is prefix + key, e.g. "P_" and "USER" give "P_USER". A null prefix becomes the text
     * "null", giving "nullUSER".
     */
    public ServiceParametersBuilder put(String prefix, String key, String value) {
        map.put(
                new StringBuilder(String.valueOf(prefix)).append(key).toString(),
                value);
        return this;
    }

    /**
     * A blank value is skipped entirely, so any existing entry for the key is left unchanged.
     */
    public ServiceParametersBuilder putUnlessEmpty(String key, String value) {
        if (!EfUtils.isVoid(value)) {
            map.put(key, value);
        }
        return this;
    }

    public ServiceParametersBuilder putUnlessEmpty(String prefix, String key, String value) {
        if (!EfUtils.isVoid(value)) {
            map.put(
                    new StringBuilder(String.valueOf(prefix)).append(key).toString(),
                    value);
        }
        return this;
    }

    public Map<String, String> build() {
        return map;
    }

    /**
     * Both values are stored without any blank check. The boolean overload checks the uri first.
     */
    public ServiceParametersBuilder reuseSpooler(String spoolerUri, String resetTTL) {
        map.put(EfUtils.EF_REUSE_SPOOLER, spoolerUri);
        map.put(EfUtils.EF_RESET_SPOOLER_TTL, resetTTL);
        return this;
    }

    /**
     * Copies a set of useful properties from the raldanor environment to
     * the list of service parameters.<br />
     * Only properties that have been defined in the environment are forwarded to
     * the service.
     *
     * @param environment The raldanor environment
     * @param names Properties to be forwarded
     * @return this builder instance
     */
    public ServiceParametersBuilder forwardUnlessEmpty(Properties environment, String... names) {
        // Names whose property is unset yield null from getProperty and are therefore skipped.
        for (final String name : names) {
            putUnlessEmpty(name, environment.getProperty(name));
        }
        return this;
    }

    /**
     * Copies a set of useful properties from the raldanor environment to
     * the list of service parameters.<br />
     * Only properties that have been defined in the raldanor environment are forwarded to
     * the service.
     *
     * @param prefix The additional prefix
     * @param environment The raldanor environment
     * @param names The properties names to be forwarded
     * @return this builder instance
     */
    public ServiceParametersBuilder forwardUnlessEmpty(String prefix, Properties environment, String... names) {
        for (final String name : names) {
            putUnlessEmpty(prefix, name, environment.getProperty(name));
        }
        return this;
    }

    /**
     * Copies those properties defined in the raldanor environment starting with
     * a given prefix.
     *
     * @param environment The RaldaNor environment
     * @param prefix The prefix of the properties to forward
     * @return this builder instance
     */
    public ServiceParametersBuilder forwardPrefix(Properties environment, String prefix) {
        // stringPropertyNames() includes defaults but skips non-String entries. Keys keep their
        // full name. An empty prefix forwards everything.
        for (final String prop : environment.stringPropertyNames()) {
            if (prop.startsWith(prefix)) {
                put(prop, environment.getProperty(prop));
            }
        }
        return this;
    }

    /**
     * Copies those properties defined in the raldanor environment starting with
     * a given prefix. The name of the properties is prefixed by an additional string.
     *
     * @param additionalPrefix The prefix to add
     * @param environment The RaldaNor environment
     * @param prefix The prefix of the properties to forward
     * @return this builder instance
     */
    public ServiceParametersBuilder forwardPrefix(Properties environment, String additionalPrefix, String prefix) {
        // Example: additionalPrefix "P_" and prefix "EF_" store EF_USER as "P_EF_USER".
        for (final String prop : environment.stringPropertyNames()) {
            if (prop.startsWith(prefix)) {
                put(additionalPrefix, prop, environment.getProperty(prop));
            }
        }
        return this;
    }

    /**
     * Configures parameters to reuse a given spooler
     *
     * @param spoolerUri The spooler to reuse
     * @param resetTTL whether the spooler TTL should be reset or not
     * @return this builder instance
     */
    public ServiceParametersBuilder reuseSpooler(String spoolerUri, boolean resetTTL) {
        // A blank uri leaves the map untouched. resetTTL is stored as "true" or "false".
        if (!EfUtils.isVoid(spoolerUri)) {
            return this.reuseSpooler(spoolerUri, String.valueOf(resetTTL));
        } else {
            return this;
        }
    }

    /**
     * Configures parameters to reuse a given spooler
     *
     * @param spoolerUri The spooler to reuse
     * @return this builder instance
     */
    public ServiceParametersBuilder reuseSpooler(String spoolerUri) {
        return reuseSpooler(spoolerUri, false);
    }

    /**
     * Call the service enforcing user authorization
     *
     * @param user the user as which the service will be called
     * @return this builder
     */
    public ServiceParametersBuilder asUser(String user) {
        this.asUser = user;
        return this;
    }

    /**
     * Execute a given service
     *
     * @param raldanor the raldanor environment
     * @param service the service name
     * @param uri the service interface <code>uri</code>
     * @return the service output
     */
    public Element execute(ScriptletEnvironment raldanor, String service, String uri) {
        // With asUser set, the call goes through executeAsUser. Only that path catches
        // UnauthorizedOperationException, recorded as an EFError titled "System error".
        if (this.asUser != null) {
            try {
                // The service output is cast to Element. Any other node type throws
                // ClassCastException.
                result = (Element) raldanor.executeAsUser(
                        this.asUser,
                        service,
                        uri,
                        map);
                // Only the first ef:error in the output is kept. When none is found, error becomes
                // null and replaces any earlier error.
                error = EfUtils.getFirstEFError(result);
            } catch (UnauthorizedOperationException ue) {
                error = new EFError(ue);
            }
        } else {
            result = (Element) raldanor.execute(
                    service,
                    uri,
                    map);
            error = EfUtils.getFirstEFError(result);
        }
        return result;
    }

    /**
     * Execute a given service without service name.
     *
     * @param raldanor the raldanor environment
     * @param uri the service interface <code>uri</code>
     * @return the service output
     */
    public Element execute(ScriptletEnvironment raldanor, String uri) {
        // Passes a null service name.
        return this.execute(raldanor, null, uri);
    }

    /**
     * @return whether this request went wrong
     */
    public boolean hasError() {
        // True after an execute whose output held an ef:error or whose user authorization failed.
        if (error != null) {
            return true;
        } else {
            return false;
        }
    }

    public ServiceParametersBuilder exportMetadata(String spoolerUri) {
        map.put(EfUtils.EF_EXPORT_SPOOLER_METADATA, spoolerUri);
        return this;
    }

    public ServiceParametersBuilder forwardAll(Properties environment) {
        // Copies every String property, including defaults, and overwrites entries with the same
        // key.
        for (String key : environment.stringPropertyNames()) {
            put(key, environment.getProperty(key));
        }
        return this;
    }

    public EFError getEFError() {
        return error;
    }

    public Node getOutput() {
        return result;
    }

}

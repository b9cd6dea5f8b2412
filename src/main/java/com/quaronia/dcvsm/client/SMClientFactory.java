/*
 * Builds a fresh broker client for one cluster on each call: it checks the cluster against the
 * cluster-ids environment property, reads clusters.props from disk, copies that cluster's entries
 * into an SMClientConfig, and wraps a token client, a delegate client and a DefaultSMClient around
 * that config. Any failure is logged and turned into an empty Optional, which
 * AbstractSMScriptlet.getClient turns into its own error.
 */
package com.quaronia.dcvsm.client;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.quaronia.dcvsm.Utils;
import com.quaronia.dcvsm.client.impl.DefaultSMAuthTokenClient;
import com.quaronia.dcvsm.client.impl.DefaultSMClient;
import com.quaronia.dcvsm.client.impl.DefaultSMDelegateClient;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Optional;
import java.util.Properties;

/**
 * Creates the client of a cluster listed in DCVSM_CLUSTER_IDS, configured by the
 * &lt;cluster&gt;.brokerBaseUri, .authUrl, .clientId, .clientPassword and .useTLS entries of
 * EF_CONF_ROOT/plugins/dcvsm/clusters.props.
 */
public class SMClientFactory {

    private final ScriptletEnvironment raldanor;

    public SMClientFactory(final ScriptletEnvironment raldanor) {
        this.raldanor = raldanor;
    }

    /**
     * @return the client of the cluster, empty when the cluster is not configured
     */
    public Optional<SMClient> getClient(final String cluster) {
        try {
            if (!Utils.isValidCluster(raldanor.getEnvironment().getProperty(Utils.DCVSM_CONF_CLUSTER_IDS), cluster)) {
                raldanor.getLog("dcvsm").error(String.format("Cluster (%s) is not one of %s", cluster, Utils.DCVSM_CONF_CLUSTER_IDS));
                return Optional.empty();
            }
            final Properties props = new Properties();
            // The properties file is read again on every call, so edits apply to the next client
            // created; try-with-resources closes the stream even when loading fails.
            try (InputStream input = new FileInputStream(Utils.getDcvSmClustersProps(raldanor))) {
                props.load(input);
            }
            // Missing entries stay null except useTLS, which defaults to true; e.g.
            // "c1.useTLS=false" for cluster c1 turns it off.
            final SMClientConfig config = new SMClientConfig()
                    .BrokerBaseUri(props.getProperty(cluster + ".brokerBaseUri"))
                    .AuthUrl(props.getProperty(cluster + ".authUrl"))
                    .ClientId(props.getProperty(cluster + ".clientId"))
                    .ClientPwd(props.getProperty(cluster + ".clientPassword"))
                    .useTLS(Boolean.parseBoolean(props.getProperty(cluster + ".useTLS", "true")));
            return Optional.of(new DefaultSMClient(raldanor,
                    new DefaultSMDelegateClient(raldanor, config, new DefaultSMAuthTokenClient(raldanor, config))));
        } catch (Exception e) {
            raldanor.getLog("dcvsm").error(String.format("Unable to configure the client of cluster (%s)", cluster), e);
            return Optional.empty();
        }
    }
}

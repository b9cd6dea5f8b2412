/*
 * Holds one cluster's broker settings; Lombok generates fluent accessors named after the fields,
 * e.g. AuthUrl(...) sets the value and returns the config, which is how SMClientFactory chains
 * them.
 */
package com.quaronia.dcvsm.client;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The connection settings of one broker (one cluster).
 */
@Data
@Accessors(fluent = true)
public class SMClientConfig {

    /** Token endpoint, called with the client credentials grant */
    private String AuthUrl;
    private String ClientId;
    private String ClientPwd;
    /** Base URI of the broker's API */
    private String BrokerBaseUri;
    /** false accepts any server certificate */
    private boolean useTLS;
}

/*
 * Service definition store that keeps the default store's behaviour unchanged and only reports a
 * fixed enterprise label from toString, for example in log lines.
 */
package com.raldanor.server.enterprise;

import com.raldanor.common.service.DefaultServiceDefinitionStore;
import com.raldanor.common.service.ServiceParserFactory;
import com.raldanor.common.utils.xml.DocumentCache;

public class EnterpriseServiceDefinitionStore extends
        DefaultServiceDefinitionStore {

    public EnterpriseServiceDefinitionStore(DocumentCache cache,
            ServiceParserFactory parserFactory) {
        super(cache, parserFactory);
    }

    @Override
    public String toString() {
        return "RaldaNor Enterprise";
    }

}

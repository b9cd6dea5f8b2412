/*
 * Registers this plugin's license component under the fixed name "interactive".
 */
package com.raldanor.plugins.interactive.license;

import com.raldanor.common.license.PluginLicensedComponent;

public class StandardPluginLicensedComponent extends PluginLicensedComponent {

    public StandardPluginLicensedComponent() {
        super("interactive");
    }
}

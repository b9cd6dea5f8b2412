package com.raldanor.test;

import com.raldanor.common.license.LicenseChecker;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.LicenseValidator;
import com.raldanor.server.pico.RaldaNorContainerComposer;

import javax.servlet.ServletContext;

import org.picocontainer.MutablePicoContainer;

/**
 * The program's own composer, with the licence components that cannot load without the maker's
 * key ({@link LicenseValidator}, {@link LicenseChecker} and the default {@link LicenseManager})
 * replaced by a {@link RefusingLicenseManager}.
 */
public class BehindTheCheckComposer extends RaldaNorContainerComposer {

    @Override
    public void composeContainer(MutablePicoContainer container, Object compositionScope) {
        super.composeContainer(container, compositionScope);
        if (compositionScope instanceof ServletContext) {
            container.unregisterComponent(LicenseValidator.class);
            container.unregisterComponent(LicenseChecker.class);
            container.unregisterComponent(LicenseManager.class);
            container.registerComponentImplementation(LicenseManager.class, RefusingLicenseManager.class);
        }
    }
}

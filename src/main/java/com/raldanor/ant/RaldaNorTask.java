package com.raldanor.ant;

import com.raldanor.common.utils.Utils;
import com.raldanor.context.EFServiceLocator;
import com.raldanor.install.utils.I18nHelper;

import org.apache.tools.ant.Task;

/**
 * Base class for all RaldaNor tasks.
 */
public abstract class RaldaNorTask extends Task {

    private static final I18nHelper itsI18nHelper = I18nHelper.getHelper(RaldaNorTask.class.getPackage().getName());
    
    static {
        // Runs once when the class loads, after itsI18nHelper is created, because static
        // initializers run in textual order.
        Utils.setServiceLocator(new EFServiceLocator());
    }

    /**
     * Gets a translation for the specified key.
     * @param key the translation key
     * @return the corresponding translation
     */
    protected String translate(final String key) {
        // The cast passes one null format argument, the array {null}, rather than a null array.
        return translate(key, (Object) null);
    }
    
    /**
     * Gets a translation for the specified key.
     * @param key the translation key
     * @param formatArguments the format arguments to inject in the key
     * @return the corresponding translation
     */
    protected String translate(final String key, final Object... formatArguments) {
        return itsI18nHelper.getString(key, formatArguments);
    }
    
}

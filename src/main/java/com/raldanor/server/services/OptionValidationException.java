/*
 * Unchecked exception for a rejected option value, with a message that names the option and adds
 * its label when the label is non-void, for example: Invalid value for option 'x' with label 'X'.
 */
package com.raldanor.server.services;

import com.raldanor.common.service.OptionInfo;
import com.raldanor.common.utils.Utils;

/**
 * 
 * Exception thrown by {@link OptionInfo#validate(String, String)} during input
 * validation
 * 
 */
public class OptionValidationException extends IllegalArgumentException {

    OptionValidationException(OptionInfo option) {
        super(String.format("Invalid value for option '%s'%s.", option.name(),
                    getLabelMessage(option)));
    }

    private static String getLabelMessage(OptionInfo option) {
        return Utils.isVoid(option.label()) ? "" : String.format(
                    " with label '%s'", option.label());
    }

}

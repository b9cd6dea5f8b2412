/*
 * Carries format arguments as the cause of a ValidationException, so that
 * AbstractValidator.getErrorMessage can fill the translated message with them.
 */
package com.raldanor.install.antinstaller.validator;

public class FormatArgumentsException extends Exception {

    private Object[] formatArguments;

    public FormatArgumentsException(Object... formatArguments) {
        this.formatArguments = formatArguments;
    }

    public Object[] getFormatArguments() {
        return formatArguments;
    }

}

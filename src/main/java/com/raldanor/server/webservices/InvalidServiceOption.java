/*
 * Exception carrying the OptionValue that was refused. The one-argument constructor takes the
 * option, not a message, and pairs it with the default text "Invalid Service Option"; the
 * no-argument form leaves invalidOption null.
 */
package com.raldanor.server.webservices;

public class InvalidServiceOption extends RaldaNorWSExceptionBase {

    private OptionValue invalidOption;

    public InvalidServiceOption( final String message, final OptionValue option  ) {
        super(message);
        this.invalidOption = option;
    }

    public InvalidServiceOption(final OptionValue option) {
        this();
        this.invalidOption = option;
    }

    public InvalidServiceOption () {
        super( "Invalid Service Option" );
    }

    public OptionValue getInvalidOption() {
        return invalidOption;
    }

    public void setInvalidOption (final OptionValue option){
        invalidOption = option;
    }

}

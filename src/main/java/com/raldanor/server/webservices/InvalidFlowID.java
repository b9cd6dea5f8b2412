/*
 * Exception for a flow ID that names no spooler. The one-argument constructor treats its argument
 * as the ID, not the message, and keeps the default text "Invalid Flow ID".
 */
package com.raldanor.server.webservices;

public class InvalidFlowID extends RaldaNorWSExceptionBase {

    private String flowID;

    public InvalidFlowID (final String message, final String flowID) {
        super(message);
        this.flowID = flowID;
    }

    public InvalidFlowID (final String flowID) {
        this();
        this.flowID = flowID;
    }

    public InvalidFlowID () {
        super( "Invalid Flow ID" );
    }

    public String getFlowID() {
        return flowID;
    }

    public void   setFlowID( String flowID ) {
        this.flowID = flowID;
    }

}

/*
 * Exception carrying a rejected service ID. Its one-argument constructor keeps the fixed message
 * "Invalid Service ID" and stores its argument only in serviceID, which stays null with the
 * no-argument form.
 */
package com.raldanor.server.webservices;

public class InvalidServiceID extends RaldaNorWSExceptionBase {

    private String serviceID;

    public InvalidServiceID (final String message, final String serviceID){
    	super(message);
        this.serviceID = serviceID;
    }

    public InvalidServiceID (final String serviceID){
        this();
        this.serviceID = serviceID;
    }

    public InvalidServiceID(){
    	super("Invalid Service ID");
    }

    public String getServiceID (){
        return serviceID;
    }

    public void   setServiceID (String id){
        serviceID = id;
    }

}

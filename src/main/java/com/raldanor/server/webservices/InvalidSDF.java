/*
 * Exception for an unusable service definition file URL, which it carries. Given only a URL, the
 * message becomes "Invalid Service Definition File URL: " followed by that URL.
 */
package com.raldanor.server.webservices;

public class InvalidSDF extends RaldaNorWSExceptionBase {

    private String sdfURL;

    public InvalidSDF( final String message, final String url  ) {
    	super(message);
    	this.sdfURL = url;
    }

    public InvalidSDF(final String url) {
    	this( "Invalid Service Definition File URL: " + url, url);
    }

    public InvalidSDF () {
        super( "Invalid Service Definition File URL" );
    }

    public String getSdfURL (){
        return sdfURL;
    }

    public void setSdfURL (String url){
        sdfURL = url;
    }

}

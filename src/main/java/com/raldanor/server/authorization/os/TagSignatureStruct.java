/*
 * Holds the id, label and type of one ef:signature element from a login document. The flexible
 * operating-system service uses the id as the request parameter name and the label in its
 * warnings.
 */
package com.raldanor.server.authorization.os;

import java.io.Serializable;

import org.w3c.dom.Element;

class TagSignatureStruct implements Serializable {

	
	final static String	SIGNATURE_ID_ATTR		= "id", 	// "id" 
						SIGNATURE_LABEL_ATTR	= "label", 					// "label"
						SIGNATURE_TYPE_ATTR		= "type";					// "type"
	
	final static String 		
	DEFAULT_TYPE 					= "text";   			// If not defined type="text" as default
	
	private String id 			= "";
	private String label 		= "";
	private String type 		= "";
	
	/* Setters */	

    TagSignatureStruct(Element el) {
    	// Elements with any other name, compared case-insensitively, leave all three fields empty.
    	// A missing attribute comes back from getAttribute as an empty string, so type is not
    	// defaulted here.
    	if (el.getNodeName().equalsIgnoreCase(FlexibleOperatingSystemAuthorizationService.SIGNATURE_TAG)) {
    		this.set(
    				el.getAttribute(TagSignatureStruct.SIGNATURE_ID_ATTR), 
    				el.getAttribute(TagSignatureStruct.SIGNATURE_LABEL_ATTR), 
    				el.getAttribute(TagSignatureStruct.SIGNATURE_TYPE_ATTR));
    	}
	}

	TagSignatureStruct(String id, String label){
    	this(id, label, DEFAULT_TYPE);
	}

	TagSignatureStruct(String id, String label, String type){
    	set( id, label, type );
	}
	
    void set(String id, String label, String type ) {
    	this.id = id;
    	this.label = label;
    	this.type = type;
    }
    
    /* Getters */
    
    protected String id(){
    	return id;
    }
    
    protected String label(){
    	return label;
    }
    
    protected String type(){
    	return type;
    }   
}

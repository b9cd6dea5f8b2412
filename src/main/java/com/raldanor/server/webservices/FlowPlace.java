/*
 * Serializable bean pairing a vroot identifier, exposed as getId and setId, with a display name;
 * FlowManager fills it from hy:add-vroot elements, while the public no-argument constructor
 * supports bean creation.
 */
package com.raldanor.server.webservices;

import java.io.Serializable;

public class FlowPlace implements Serializable {

    private String vroot;
    private String name;
    
    public FlowPlace () {}

    FlowPlace (final String vroot, final String name ) {
        this.vroot = vroot;
        this.name  = name;
    }

    public void setId (String id){
        vroot = id;
    }

    public String getId () {
        return vroot;
    }

    public void   setName (String name){
        this.name = name;
    }

    public String getName (){
        return this.name ;
    }

}

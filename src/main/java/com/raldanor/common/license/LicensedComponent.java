package com.raldanor.common.license;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * Identifies something that is / should be licensed
 * 
 */

public interface LicensedComponent {

    /**
     * Is this component involved with the HTTP request?
     * 
     * @return predicate
     */

    boolean isRequested(HttpServletRequest request);

    /**
     * Component id
     * 
     * @return the component id
     */

    String getId();

    /**
     * Does this component's presence inhibit the requested service report's
     * license group's base license?
     * 
     * @return predicate; a service report <i>must</i> perform this check and
     *         when the predicate is true for any component, then it is barred.
     */

    boolean inhibitsBaseLicense();

    /**
     * Is this component a plugin?
     * 
     * @return predicate
     */

    boolean isPlugin();

}

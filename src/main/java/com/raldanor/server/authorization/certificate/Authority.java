package com.raldanor.server.authorization.certificate;

import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.authorization.AbstractAuthority;
import com.raldanor.server.authorization.NoService;

import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The <code>Authority</code>
 * 
 *
 */
public class Authority extends AbstractAuthority {

    /**
     * The <code>Authority</code> constructor.
     * 
     * @param log
     *          the Log to use
     * @param store
     *          the current <code>ServiceDefinitionStore</code>
     * @param executor
     *          the <code>ServiceExecutor</code>
     */
    public Authority(Log log, ServiceDefinitionStore store, ServiceExecutor executor) {
        super(log, store, executor);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.raldanor.server.authorization.AbstractAuthority#authorize(java.lang.String,
     * javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public AuthorizationService authorize(String uri, HttpServletRequest request, HttpServletResponse response) {
        
        // if the Web Server does not require SSL Client Certificate authentication,
        // no service will be granted
        X509Certificate[] certificates = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
        // The container sets this standard servlet attribute only when the client presented an SSL
        // certificate. A null or empty chain gets a NoService, and the generic authorization never
        // runs.
        if ((certificates == null) || (certificates.length <= 0)) {
            return (new NoService("certificate", "Authentication Client/Server via Certificate failed", (getClass().getName() + ".authorize")));
        }     
        // This is reached only with at least one certificate. CertificateAuthorizationService
        // reads that certificate as element 0.
        return (super.authorize(uri, request, response));
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.server.authorization.AbstractAuthority#createAuthorizationService()
     */
    @Override
    protected AuthorizationService createAuthorizationService() {
        return new CertificateAuthorizationService("certificate");
    }

}

/*
 * Serves the Axis web services and registers itself with the license manager as a licensed
 * component once Axis has initialised. Each POST reaches Axis wrapped in a
 * SOAPHttpServletRequestWrapper, and the component claims any request whose servlet path contains
 * "efws".
 */
package com.raldanor.server.webservices.axis;

import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.LicensedComponent;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.webservices.SOAPHttpServletRequestWrapper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.transport.http.AxisServlet;

public class EfWebServiceServlet extends AxisServlet implements LicensedComponent {

    private static final String EFWS_SERVLET_PATH = "efws";
    private static final String EFWS_LICENSE_COMPONENT_ID = "webservices";
    
    @Override
    public void init() throws ServletException {
        super.init();
        // Registration runs only after super.init() returns, so a failed Axis start never
        // registers the component.
        Utils.locate(LicenseManager.class).register(this);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Only POST is wrapped; other HTTP methods reach AxisServlet unchanged.
        super.doPost(new SOAPHttpServletRequestWrapper(request), response);
    }

    @Override
    public String getId() {
        return EFWS_LICENSE_COMPONENT_ID;
    }

    @Override
    public boolean inhibitsBaseLicense() {
        return true;
    }

    @Override
    public boolean isRequested(HttpServletRequest request) {
        // A substring match, so "/efws" and "/services/efws/x" both count; a null servlet path
        // gives false.
        if (request.getServletPath() != null && 
                request.getServletPath().contains(EFWS_SERVLET_PATH)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isPlugin() {
        return false;
    }
}

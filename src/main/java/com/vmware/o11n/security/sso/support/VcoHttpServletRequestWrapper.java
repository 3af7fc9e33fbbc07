/*
 * Servlet request wrapper that overrides nothing, so HttpServletRequestWrapper forwards every call
 * to the wrapped request.
 */
package com.vmware.o11n.security.sso.support;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class VcoHttpServletRequestWrapper extends HttpServletRequestWrapper {

    public VcoHttpServletRequestWrapper(HttpServletRequest request) {
        super(request);
    }
}

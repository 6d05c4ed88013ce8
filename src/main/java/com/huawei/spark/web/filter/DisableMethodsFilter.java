/*
 * Servlet filter that answers 405 Method Not Allowed to requests whose HTTP method is in a
 * configured deny list and passes all others down the chain. init fills the list once from the
 * disabledHttpMethods parameter, and doFilter reads it on every request. destroy empties the list
 * and clears the flag, so a later init rebuilds it.
 */
package com.huawei.spark.web.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisableMethodsFilter implements Filter {

    private static final Logger LOG
            = LoggerFactory.getLogger(DisableMethodsFilter.class);
    /**
     * Upper-cased method names built by init; the list is empty when the parameter is absent, and
     * then every method passes.
     */
    private ArrayList disabledHttpMethods = new ArrayList();
    private volatile boolean isInit = false;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        LOG.info("init DisableMethodsFilter");
        // The lock and the isInit flag make repeated init calls on the same instance add entries
        // only once.
        synchronized (this) {
            if (!isInit) {
                LOG.info("init DisableMethodsFilter: " + this);
                String configParam =
                        filterConfig.getInitParameter("disabledHttpMethods");
                if (configParam != null) {
                    String[] paramValues = configParam.split(",");
                    for (String method : paramValues) {
                        if (!disabledHttpMethods.contains(method)) {
                            // Entries are trimmed and upper-cased with Locale.US, so "put, Delete"
                            // becomes PUT and DELETE and matches whatever case the request uses.
                            disabledHttpMethods.add(method.trim()
                                    .toUpperCase(Locale.US));
                        }
                    }
                }
                isInit = true;
            }
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;

        // check if the request HTTP method after case conversion is present
        // in the disabled method list.
        String reqHttpMethod = req.getMethod().toUpperCase(Locale.US);
        if (disabledHttpMethods.contains(reqHttpMethod)) {
            // return error to client.
            LOG.error(reqHttpMethod + " HTTP method is unsupported.");
            resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            // sendError writes the 405 error response and the chain is not called, so no later
            // filter or servlet sees the request.
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "'"
                    + reqHttpMethod + "' HTTP method is unsupported.");
        } else {
            // pass the request to respective module.
            filterChain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {
        disabledHttpMethods.clear();
        isInit = false;
    }
}

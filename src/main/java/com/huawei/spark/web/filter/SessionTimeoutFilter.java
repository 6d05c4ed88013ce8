/*
 * Servlet filter that adds framing and XSS response headers to every request and ends sessions
 * older than a configured number of seconds. init reads the logout URL prefix and the interval
 * from init parameters. doFilter stores a first-seen time in the session and compares it with the
 * current time through isTimeOut. It then either invalidates the session and redirects to the
 * logout URL or passes the request on.
 */
package com.huawei.spark.web.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionTimeoutFilter implements Filter {

    private static final Logger LOG =
            LoggerFactory.getLogger(SessionTimeoutFilter.class);
    private static final String LAST_UNREGULAR_URL_TIME = "last_unregular_url_time";
    private String loginOutUrlPrex;
    /**
     * Timeout in seconds, kept as text and parsed on each request, so an absent or non-numeric
     * parameter makes doFilter throw NumberFormatException.
     */
    private String maxInactiveInterval;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

        initInternal(filterConfig);
    }

    /**
     * Init by FilterConfig
     */
    private void initInternal(FilterConfig filterConfig) {
        loginOutUrlPrex = getPropertyFromInitParams(filterConfig, "loginOutUrlPrex", null);
        maxInactiveInterval = getPropertyFromInitParams(filterConfig, "maxInactiveInterval", null);
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                         FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;

        // Add security response headers
        httpServletResponse.addHeader("X-Frame-Options", "SAMEORIGIN");
        httpServletResponse.addHeader("X-XSS-Protection", "1; mode=block");

        LOG.debug("The url of request is: " + httpServletRequest.getRequestURL().toString());
        /*
	     * Get http session
	     */
        HttpSession httpSession = httpServletRequest.getSession();

        /*
         * Get last URL access time
         */
        Long lastUnRegularUrlTime =
                (Long) httpSession.getAttribute(LAST_UNREGULAR_URL_TIME);

        LOG.debug("last {} is {}", LAST_UNREGULAR_URL_TIME, lastUnRegularUrlTime);

        // The time is written only when the attribute is missing, so elapsed time is measured from
        // the session's first pass through this filter, not from its latest request.
        if (null == lastUnRegularUrlTime) {
            lastUnRegularUrlTime = getNowTime();
            httpSession.setAttribute(LAST_UNREGULAR_URL_TIME, lastUnRegularUrlTime);
        }
        int maxActiveTime = Integer.parseInt(maxInactiveInterval);
        boolean timeout = isTimeOut(lastUnRegularUrlTime, maxActiveTime);

        if (timeout) {
            httpSession.invalidate();
            //get the requestURL
            String[] strs = httpServletRequest.getRequestURL().toString().split("/");
            String requestURL = strs[0] + "//" + strs[2];
            String logoutURL = loginOutUrlPrex + "=" + requestURL;
            LOG.debug("The logout url is: " + logoutURL);
            //session timeout
            httpServletResponse.sendRedirect(httpServletResponse.encodeRedirectURL(logoutURL));
        } else {
            //pass the request on
            filterChain.doFilter(httpServletRequest, httpServletResponse);
        }
    }


    private static Long getNowTime() {
        return System.currentTimeMillis();
    }


    /**
     * judge whether the session is timeout
     */
    private boolean isTimeOut(Long lastStartTime, int maxActiveTime) {
        // elapsed time in milliseconds
        long timeLong = System.currentTimeMillis() - lastStartTime;
        LOG.debug("The diff time is: " + timeLong);
        // Seconds are scaled with a long multiplier so that large intervals don't overflow int;
        // 1800 seconds times out once 1,800,000 ms have passed.
        if (timeLong >= maxActiveTime * 1000L) {
            return true;
        } else {
            return false;
        }
    }

    public void destroy() {
    }

    /**
     * Reads an init parameter from the filter config.
     */
    private String getPropertyFromInitParams(FilterConfig filterConfig, String name, String defaultValue) {
        String value = filterConfig.getInitParameter(name);
        LOG.info("Property [" + name + "] loaded from FilterConfig.getInitParameter with value [" + value + "]");
        return value;
    }
}

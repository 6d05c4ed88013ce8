/*
 * Restricts a static-resource handler to clients whose remote address matches one of a set of
 * prefix patterns. The patterns are built once from a comma-separated list. Each request's address
 * is tested against them in handle, and only a match lets the inherited resource handling run;
 * otherwise the request is logged and left unhandled.
 */
package com.huawei.spark.web.filter;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spark_project.jetty.server.Request;
import org.spark_project.jetty.server.handler.ResourceHandler;

public class AddressHandler extends ResourceHandler {

    private static final Logger LOG =
            LoggerFactory.getLogger(AddressHandler.class);

    /**
     * Compiled address patterns; never empty after construction, since an empty or blank list
     * falls back to a single match-all pattern.
     */
    private ArrayList<Pattern> pattern = new ArrayList<Pattern>();

    public AddressHandler(String locations) {

        String[] hosts = null;
        if (null != locations && !locations.isEmpty()) {
            hosts = StringUtils.split(locations, ',');
        }
        if (null != hosts && hosts.length > 0) {
            for (String host : hosts) {
                String trimedString = StringUtils.trim(host);
                if (null != trimedString && !trimedString.isEmpty()) {
                    trimedString += ".*";
                    pattern.add(Pattern.compile(trimedString));
                }
            }
        }
        if (pattern.size() == 0) {
            pattern.add(Pattern.compile(".*"));
        }
    }

    @Override
    public void handle(String path, Request baseRequest,
                       HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        boolean pass = false;
        String ip = request.getRemoteAddr();
        // The address is also tested as re-rendered by InetAddress, so a pattern can match either
        // form.
        String host = InetAddress.getByName(ip).getHostAddress();
        Matcher m;
        for (Pattern p : pattern) {
            m = p.matcher(ip);
            if (m.matches()) {
                pass = true;
                break;
            }

            m = p.matcher(host);
            if (m.matches()) {
                pass = true;
                break;
            }
        }

        if (!pass) {
            LOG.error("User can't access the resource with request address: "
                    + ip + " or " + host);
            return;
        } else {
            super.handle(path, baseRequest, request, response);
        }


        return;
    }
}

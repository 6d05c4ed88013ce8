/*
 * Sets up a SparkConf so the Spark web UI sits behind a chain of servlet filters for blocking HTTP
 * methods, Kerberos SPNEGO, CAS single sign-on, request limits, logout and session timeout.
 * addFilters first reads the CAS URL, principal and keytab. It picks the CAS prefix and server
 * name from the proxy switch, writes the filter class list to spark.ui.filters, and then writes
 * one params string per filter.
 */
package com.huawei.spark.web.filter

import org.apache.spark.SparkConf

class CASFilter extends Filter{
  /**
   * Mutates the given conf and returns it.
   */
  override def addFilters(conf: SparkConf, hostName: String, boundPort: Int): SparkConf = {
    // Proxy mode is the default.
    val isProxyOpen = conf.getBoolean("spark.om.httpd.switch", true)
    val prefix = if (conf.getBoolean("spark.ui.https.enabled", false)) "https" else "http"
    val webUrl = prefix + "://" + hostName + ":" + boundPort.toString
    // Spark's get without a default throws NoSuchElementException when the key is unset, so the
    // CAS URL, the chosen prefix, the "on" server name, principal and keytab must all be
    // configured.
    val casServerUrl = conf.get("spark.casServer.url")
    val casServerUrlPrefix = if(isProxyOpen) {
      conf.get("spark.casServerUrlPrefix.on")
    } else {
      conf.get("spark.casServerUrlPrefix.off")
    }
    // With the proxy switch on, the configured server name is used; with it off, this UI's own URL
    // from webUrl is used, which is the only place hostName and boundPort matter.
    val casServerName = if(isProxyOpen) {
      conf.get("spark.casServerName.on")
    } else {
      webUrl
    }
    val principal = conf.get("spark.http.principal")
    val keytab = conf.get("spark.http.keytab")

    // SparkConf.set replaces any earlier spark.ui.filters value, so filters configured elsewhere
    // are dropped.
    conf.set("spark.ui.filters",
      "com.huawei.spark.web.filter.DisableMethodsFilter," +
        "com.huawei.hadoop.adapter.sso.HttpServletRequestWrapperFilterWrapper," +
        "com.huawei.hadoop.adapter.sso.HadoopSingleSignOutFilter," +
        "com.huawei.hadoop.adapter.sso.LogoutFilter," +
        "com.huawei.hadoop.adapter.sso.MaxRequestsFilter," +
        "com.huawei.hadoop.adapter.sso.SpnegoFilterForYARN," +
        "com.huawei.hadoop.adapter.sso.Cas20AuthenticationFilterWrapper," +
        "com.huawei.hadoop.adapter.sso.Cas20ProxyReceivingTicketValidationFilterWrapper," +
        "com.huawei.spark.web.filter.SessionTimeoutFilter," +
        "com.huawei.spark.web.filter.ChangeSessionFilter")

    // Spark splits each params value on "," and then "=", so values must not contain commas.
    conf.set("spark.com.huawei.hadoop.adapter.sso.MaxRequestsFilter.params",
      "MaxRequests=" + conf.getInt("spark.connection.maxRequest", 5000).toString)

    conf.set("spark.com.huawei.hadoop.adapter.sso.SpnegoFilterForYARN.params",
      "type=kerberos," + "token.validity=3600000," +
        "kerberos.principal=" + principal + "," + "kerberos.keytab=" + keytab)

    // casServerUrl is joined straight onto "login", so it needs a trailing slash: a URL ending
    // "/cas/" gives ".../cas/login".
    conf.set("spark.com.huawei.hadoop.adapter.sso.Cas20AuthenticationFilterWrapper.params",
      "casServerLoginUrl=" + casServerUrl + "login," + "serverName=" + casServerName)

    conf.set("spark.com.huawei.hadoop.adapter.sso.Cas20ProxyReceivingTicketValidationFilterWrapper.params",
      "casServerUrlPrefix=" + casServerUrlPrefix + "," +
        "serverName=" + casServerName)

    // maxInactiveInterval comes from spark.session.maxAge and is 600 when that key is unset.
    conf.set("spark.com.huawei.spark.web.filter.SessionTimeoutFilter.params",
      "loginOutUrlPrex=" + casServerUrl + "logout?service" +
        "," + "maxInactiveInterval=" +
        conf.getInt("spark.session.maxAge", 600).toString)

    // The logout URL passes the chosen server name as its service parameter.
    conf.set("spark.com.huawei.hadoop.adapter.sso.LogoutFilter.params",
      "serviceName=" + casServerName + ","
        + "logout.url=" + casServerUrl + "logout?service=" + casServerName)

    conf.set("spark.com.huawei.spark.web.filter.DisableMethodsFilter.params",
      "disabledHttpMethods=OPTIONS")
  }
}

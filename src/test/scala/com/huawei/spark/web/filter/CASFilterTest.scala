/*
 * Checks the filter parameters CASFilter writes into a SparkConf for host1:4040, with the proxy
 * switch left at its default or turned off.
 */
package com.huawei.spark.web.filter

import org.apache.spark.SparkConf
import org.junit.Assert._
import org.junit.Test

class CASFilterTest {
  /**
   * The key for the ticket validation filter's parameters is spark., then the filter class name,
   * then .params.
   */
  private val validation =
    "spark.com.huawei.hadoop.adapter.sso.Cas20ProxyReceivingTicketValidationFilterWrapper.params"

  private def conf(settings: (String, String)*): SparkConf = new SparkConf(false)
    .set("spark.casServer.url", "https://cas:8443/cas/")
    .set("spark.casServerUrlPrefix.on", "https://proxy/cas")
    .set("spark.casServerUrlPrefix.off", "https://cas:8443/cas")
    .set("spark.casServerName.on", "https://proxy")
    .set("spark.http.principal", "HTTP/host")
    .set("spark.http.keytab", "spnego.keytab")
    .setAll(settings)

  private def addFilters(c: SparkConf): SparkConf = new CASFilter().addFilters(c, "host1", 4040)

  @Test
  def proxyOnTakesTheOnPrefixAndServerName(): Unit = {
    val c = addFilters(conf())
    // With spark.om.httpd.switch unset, the .on prefix and server name are used, and the request
    // limit defaults to 5000.
    assertEquals("casServerUrlPrefix=https://proxy/cas,serverName=https://proxy", c.get(validation))
    assertEquals("MaxRequests=5000",
      c.get("spark.com.huawei.hadoop.adapter.sso.MaxRequestsFilter.params"))
  }

  @Test
  def proxyOffTakesTheOffPrefixAndTheUIUrl(): Unit = {
    val c = addFilters(conf("spark.om.httpd.switch" -> "false", "spark.ui.https.enabled" -> "true",
      "spark.connection.maxRequest" -> "20"))
    // With the switch off, serverName becomes the UI's own host and port, using https because
    // spark.ui.https.enabled is true.
    assertEquals("casServerUrlPrefix=https://cas:8443/cas,serverName=https://host1:4040",
      c.get(validation))
    assertEquals("MaxRequests=20",
      c.get("spark.com.huawei.hadoop.adapter.sso.MaxRequestsFilter.params"))
    assertEquals("disabledHttpMethods=OPTIONS",
      c.get("spark.com.huawei.spark.web.filter.DisableMethodsFilter.params"))
  }

  /**
   * SparkConf.get on a missing key throws NoSuchElementException, so spark.casServer.url is
   * required.
   */
  @Test(expected = classOf[NoSuchElementException])
  def aMissingCasServerUrlThrows(): Unit = addFilters(conf().remove("spark.casServer.url"))
}

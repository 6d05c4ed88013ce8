/*
 * Starts the UI through SparkHost with conf/spark-defaults.conf and checks it over HTTP on a free
 * loopback port. It covers refused methods, response headers, session renewal and expiry, and
 * which client addresses may fetch under /files. Each test starts its own server, and the @After
 * method stops it.
 */
package com.huawei.spark.web.filter

import java.io.{File, FileInputStream}
import java.net.{HttpURLConnection, URL}
import java.nio.file.Files
import java.util.Properties

import scala.collection.JavaConverters._
import scala.io.Source

import org.apache.spark.SparkConf
import org.apache.spark.om.SparkHost
import org.junit.Assert._
import org.junit.{After, Test}
import org.spark_project.jetty.server.{Server, ServerConnector}

/** The web UI filters and AddressHandler as the stand-in host installs them; no JMX server. */
class WebUITest {
  /**
   * Each test instance gets its own folder, holding index.html with the body the tests expect.
   */
  private val folder = Files.createTempDirectory("site").toFile
  Files.write(new File(folder, "index.html").toPath, "hello".getBytes("UTF-8"))
  private var server: Server = _

  private def start(locations: String, settings: (String, String)*): Unit = {
    val props = new Properties()
    props.load(new FileInputStream("conf/spark-defaults.conf"))
    // Port 0 picks a free port, and dropping the JMX registry port keeps the JMX server from
    // starting.
    val conf = new SparkConf(false).setAll(props.asScala).set("spark.ui.port", "0").setAll(settings)
      .remove("spark.rmi.jmx.registry.port")
    server = SparkHost.start(conf, folder.getPath, locations)
  }

  private def port: Int = server.getConnectors()(0).asInstanceOf[ServerConnector].getLocalPort

  private def request(method: String, path: String, cookie: String = null): HttpURLConnection = {
    val c = new URL("http://127.0.0.1:" + port + path).openConnection()
      .asInstanceOf[HttpURLConnection]
    c.setRequestMethod(method)
    // Redirects are not followed, so a 302 and its Location header stay visible.
    c.setInstanceFollowRedirects(false)
    if (cookie != null) c.setRequestProperty("Cookie", cookie)
    c
  }

  /**
   * Keeps only the name=value part of Set-Cookie, the form a Cookie request header takes.
   */
  private def sessionCookie(c: HttpURLConnection): String = c.getHeaderField("Set-Cookie").split(";")(0)

  @After
  def stop(): Unit = if (server != null) server.stop()

  @Test
  def refusesDisabledMethods(): Unit = {
    start("")
    assertEquals(405, request("OPTIONS", "/index.html").getResponseCode)
  }

  @Test
  def servesWithSecurityHeaders(): Unit = {
    start("")
    val c = request("GET", "/index.html")
    assertEquals(200, c.getResponseCode)
    assertEquals("SAMEORIGIN", c.getHeaderField("X-Frame-Options"))
    assertEquals("1; mode=block", c.getHeaderField("X-XSS-Protection"))
    assertEquals("hello", Source.fromInputStream(c.getInputStream).mkString)
  }

  @Test
  def givesTheSessionANewIdAndLogsOutPastMaxAge(): Unit = {
    start("", "spark.session.maxAge" -> "1")
    // The first response sets the session cookie. Sending it back lets ChangeSessionFilter give
    // the session a new id, so a different cookie comes back.
    val first = sessionCookie(request("GET", "/index.html"))
    val second = request("GET", "/index.html", first)
    assertEquals(200, second.getResponseCode)
    val renewed = sessionCookie(second)
    assertNotEquals(first, renewed)
    // Waiting 1100 ms outlasts the maxAge of 1, so the next request is redirected to the CAS
    // logout with this UI as the service.
    Thread.sleep(1100)
    val late = request("GET", "/index.html", renewed)
    assertEquals(302, late.getResponseCode)
    assertEquals("http://localhost:8443/cas/logout?service=http://127.0.0.1:" + port,
      late.getHeaderField("Location"))
  }

  @Test
  def servesFilesOnlyToListedAddressPrefixes(): Unit = {
    for ((locations, status) <- Seq("127.0.0.1" -> 200, "10.255." -> 404, "" -> 200)) {
      start(locations)
      val c = request("GET", "/files/index.html")
      assertEquals(locations, status, c.getResponseCode)
      val body = if (status == 200) c.getInputStream else c.getErrorStream
      assertEquals(locations, status == 200, Source.fromInputStream(body).mkString == "hello")
      server.stop()
    }
  }
}

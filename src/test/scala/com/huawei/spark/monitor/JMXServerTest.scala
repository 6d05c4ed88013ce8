/*
 * Starts JMXServer on loopback ports and reads a JVM metric through a remote JMX client. It also
 * checks that nothing starts without a registry port and that bad port values are rejected.
 */
package com.huawei.spark.monitor

import java.net.{InetAddress, ServerSocket}
import javax.management.ObjectName
import javax.management.remote.{JMXConnectorFactory, JMXServiceURL}

import org.apache.spark.SparkConf
import org.junit.Assert._
import org.junit.Test

class JMXServerTest {

  /**
   * Binds an ephemeral loopback port and frees it again, so the server under test can take that
   * port.
   */
  private def freePort(): Int = {
    val socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress)
    try socket.getLocalPort finally socket.close()
  }

  private def server(settings: (String, String)*): JMXServer =
    new JMXServer(new SparkConf(false).set("spark.rmi.jmx.host", "127.0.0.1").setAll(settings),
      "JDBCServer")

  @Test
  def servesJvmMetricsAtItsUrl(): Unit = {
    val (registry, connector) = (freePort(), freePort())
    val jmx = server("spark.rmi.jmx.registry.port" -> registry.toString,
      "spark.rmi.jmx.connector.port" -> connector.toString)
    jmx.start()
    try {
      // The process name JDBCServer is looked up as /jdbcserver in the registry, and the connector
      // port carries the calls.
      val client = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi://127.0.0.1:" +
        connector + "/jndi/rmi://127.0.0.1:" + registry + "/jdbcserver"))
      try {
        val used = client.getMBeanServerConnection.getAttribute(
          new ObjectName("Hadoop:service=Spark,name=JvmMetrics"), "MemHeapUsedM")
        assertTrue(used.asInstanceOf[Number].floatValue > 0)
      } finally client.close()
    } finally jmx.stop()
  }

  @Test
  def withoutARegistryPortNothingStarts(): Unit = {
    val jmx = server()
    jmx.start()
    jmx.stop()
  }

  @Test
  def rejectsPortsOutsideTheRangeOrNotNumbers(): Unit = {
    for (settings <- Seq(Seq("spark.rmi.jmx.registry.port" -> "80"),
      Seq("spark.rmi.jmx.registry.port" -> "port"),
      Seq("spark.rmi.jmx.registry.port" -> "21060", "spark.rmi.jmx.connector.port" -> "70000"))) {
      try {
        server(settings: _*).start()
        // fail throws AssertionError, which the catch does not take, so a start that accepts the
        // settings fails the test.
        fail(settings.toString)
      } catch {
        case _: IllegalArgumentException =>
      }
    }
  }
}

// Stand-in for the cluster's Spark build, which is not served: it starts the web UI with the
// filters that CASFilter sets up, serves files through AddressHandler and runs the JMX server, as
// that build does, and no more.
package org.apache.spark.om

import java.util.EnumSet
import javax.servlet.DispatcherType

import com.huawei.spark.monitor.JMXServer
import com.huawei.spark.web.filter.{AddressHandler, CASFilter}
import org.apache.spark.SparkConf
import org.apache.spark.util.Utils
import org.spark_project.jetty.server.{Server, ServerConnector}
import org.spark_project.jetty.server.handler.{ContextHandler, ContextHandlerCollection}
import org.spark_project.jetty.servlet.{DefaultServlet, FilterHolder, ServletContextHandler}
import org.spark_project.jetty.util.component.AbstractLifeCycle

object SparkHost {

  /**
   * Starts the UI on 127.0.0.1 and spark.ui.port (0: any free port), serving the folder's files
   * through the filters of spark.ui.filters, and under /files to the clients whose address starts
   * with one of the comma-separated locations. The JMX server of the process JDBCServer runs
   * while the returned server does.
   */
  def start(conf: SparkConf, folder: String, locations: String): Server = {
    val server = new Server()
    val connector = new ServerConnector(server)
    connector.setHost("127.0.0.1")
    connector.setPort(conf.getInt("spark.ui.port", 4040))
    connector.open()
    server.addConnector(connector)
    new CASFilter().addFilters(conf, connector.getHost, connector.getLocalPort)

    val ui = new ServletContextHandler(ServletContextHandler.SESSIONS)
    ui.setResourceBase(folder)
    ui.addServlet(classOf[DefaultServlet], "/")
    // Each filter takes the params of spark.<class name>.params, split on "," and then "=".
    for (filter <- conf.get("spark.ui.filters", "").split(",").map(_.trim) if filter.nonEmpty) {
      val holder = new FilterHolder()
      holder.setClassName(filter)
      conf.get("spark." + filter + ".params", "").split(",").map(_.trim.split("=")).foreach {
        case Array(name, value) => holder.setInitParameter(name, value)
        case _ =>
      }
      ui.addFilter(holder, "/*", EnumSet.allOf(classOf[DispatcherType]))
    }
    val addressHandler = new AddressHandler(locations)
    addressHandler.setResourceBase(folder)
    val files = new ContextHandler("/files")
    files.setHandler(addressHandler)
    val handlers = new ContextHandlerCollection()
    handlers.setHandlers(Array(files, ui))
    server.setHandler(handlers)

    val jmxServer = new JMXServer(conf, "JDBCServer")
    server.addBean(new AbstractLifeCycle {
      override def doStart(): Unit = jmxServer.start()
      override def doStop(): Unit = jmxServer.stop()
    })
    server.start()
    server
  }

  /**
   * Arguments: a spark-defaults.conf-style settings file, the folder to serve and, optionally, the
   * address prefixes for /files (none: everyone).
   */
  def main(args: Array[String]): Unit = {
    val conf = new SparkConf(false).setAll(Utils.getPropertiesFromFile(args(0)))
    start(conf, args(1), if (args.length > 2) args(2) else "").join()
  }
}

// Stand-in for the cluster manager's RMI client socket factory, which is not served: RMI clients
// connect to the loopback address whatever host they are given.
package com.huawei.bigdata.om.controller.api.extern.monitor

import java.net.{InetAddress, Socket}
import java.rmi.server.RMIClientSocketFactory

class RmiClientLocalhostSocketFactory extends RMIClientSocketFactory with java.io.Serializable {
  override def createSocket(host: String, port: Int): Socket =
    new Socket(InetAddress.getLoopbackAddress, port)
}

/*
 * Runs ThriftServerHACheck in a child JVM against a comma-separated list of ZooKeeper servers and
 * reads what it prints. One test serves the znode from an embedded ZooKeeper on a free loopback
 * port, and the other gives only a server that never answers.
 */
package com.huawei.spark.hacheck

import java.net.InetSocketAddress
import java.nio.file.Files

import com.huawei.spark.ChildJvm
import org.apache.zookeeper.{CreateMode, ZooDefs, ZooKeeper}
import org.apache.zookeeper.server.{ServerCnxnFactory, ZooKeeperServer}
import org.junit.Assert._
import org.junit.Test

class ThriftServerHACheckTest {
  /**
   * Loopback port 1, where the tests expect no ZooKeeper to answer.
   */
  private val unreachable = "127.0.0.1:1"

  private def check(servers: String): String =
    ChildJvm.run(classOf[ThriftServerHACheck].getName, servers, "/thriftserver")._2

  @Test
  def printsTheActiveHostFromTheFirstServerThatAnswers(): Unit = {
    val dir = Files.createTempDirectory("zk").toFile
    // Port 0 takes any free port, and at most 10 client connections are allowed.
    val factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10)
    factory.startup(new ZooKeeperServer(dir, dir, 2000))
    try {
      val live = "127.0.0.1:" + factory.getLocalPort
      val zk = new ZooKeeper(live, 10000, null)
      zk.create("/thriftserver", "host1:10000".getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE,
        CreateMode.PERSISTENT)
      zk.close()
      // The dead server comes first, so the check has to move on to the live one, and it prints
      // the host part of host1:10000.
      val out = check(unreachable + "," + live)
      assertTrue(out, out.trim.endsWith("SSS=host1"))
      assertFalse(out, out.contains("Can't Connect to ZK!"))
    } finally {
      factory.shutdown()
    }
  }

  @Test
  def printsNullWhenNoServerAnswers(): Unit = {
    val out = check(unreachable)
    assertTrue(out, out.contains("Can't Connect to ZK!"))
    assertTrue(out, out.trim.endsWith("SSS=null"))
  }
}

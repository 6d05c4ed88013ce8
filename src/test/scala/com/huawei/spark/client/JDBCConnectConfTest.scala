/*
 * Checks how ConfVars keys fill their {SPARK} template with the prefix given to getValue.
 */
package com.huawei.spark.client

import com.huawei.spark.client.JDBCConnectConf.ConfVars
import org.junit.Assert._
import org.junit.Test

class JDBCConnectConfTest {

  @Test
  def templatedKeysTakeThePrefix(): Unit = {
    assertEquals("spark.thriftserver.zookeeper.dir", ConfVars.ZK_DIR.getValue("spark"))
    assertEquals("spark2x.principal", ConfVars.SPARK_PRINCIPAL.getValue("spark2x"))
    // JDBC_URL has no template, so any prefix leaves it unchanged, while toString keeps the raw
    // template.
    assertEquals("spark.jdbc.url", ConfVars.JDBC_URL.getValue("other"))
    assertEquals("{SPARK}.thriftserver.zookeeper.dir", ConfVars.ZK_DIR.toString)
  }
}

// Stand-in for the cluster Spark build's PasswordFactory interface, which is not served.
package org.apache.spark.om.util

trait PasswordFactory {
  def decode(encoded: String): String
}

package com.huawei.spark.web.filter

import org.apache.spark.SparkConf

/**
 * A web UI filter set-up: adds its filters and their parameters to the conf before the UI starts.
 */
trait Filter {
  def addFilters(conf: SparkConf, hostName: String, boundPort: Int): SparkConf
}

package com.huawei.spark

import java.io.File
import java.util.concurrent.TimeUnit

import scala.io.Source

/** Runs a main class in a child JVM on the test's class path plus conf/, for programs that exit. */
object ChildJvm {
  /** Returns the exit code and the standard output. */
  def run(mainClass: String, args: String*): (Int, String) = {
    val cp = "conf" + File.pathSeparator + System.getProperty("java.class.path")
    val java = System.getProperty("java.home") + "/bin/java"
    val process = new ProcessBuilder((Seq(java, "-cp", cp, mainClass) ++ args): _*)
      .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val out = Source.fromInputStream(process.getInputStream, "UTF-8").mkString
    if (!process.waitFor(2, TimeUnit.MINUTES)) process.destroyForcibly()
    (process.exitValue(), out)
  }
}

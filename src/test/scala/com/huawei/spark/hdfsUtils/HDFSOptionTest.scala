/*
 * Runs HDFSOption's main in a child JVM on files in a temp folder and checks its exit codes and
 * output. An exit of -1 shows up as 255.
 */
package com.huawei.spark.hdfsUtils

import java.io.File
import java.nio.file.Files

import com.huawei.spark.ChildJvm
import org.junit.Assert._
import org.junit.Test

class HDFSOptionTest {
  private val dir = Files.createTempDirectory("hdfsoption").toFile

  private def run(args: String*): (Int, String) =
    ChildJvm.run(classOf[HDFSOption].getName, args: _*)

  private def file(name: String, text: String): String = {
    val f = new File(dir, name)
    Files.write(f.toPath, text.getBytes("UTF-8"))
    f.getPath
  }

  @Test
  def runsAnFsShellCommand(): Unit = {
    val path = file("data.txt", "first line\nsecond\n")
    val (code, out) = run("-cat", path)
    assertEquals(0, code)
    assertTrue(out, out.contains("first line\nsecond"))
  }

  @Test
  def tellsWhetherAnUploadMarkerTimedOut(): Unit = {
    // A missing marker gives 0, a marker last changed 600 s ago against a 300 s limit gives 255,
    // and a fresh marker gives 1.
    assertEquals(0, run("-IsUploadTimeout", new File(dir, "none").getPath, "60")._1)
    val old = file("old.marker", "")
    new File(old).setLastModified(System.currentTimeMillis() - 600000L)
    assertEquals(255, run("-IsUploadTimeout", old, "300")._1)
    assertEquals(1, run("-IsUploadTimeout", file("new.marker", ""), "300")._1)
  }

  @Test
  def comparesTheFirstLine(): Unit = {
    val path = file("context.txt", "done\nmore\n")
    // The result is 0 when the text equals the file's first line and 1 when it matches only a
    // later line.
    assertEquals(0, run("-IsContextSame", "done", path)._1)
    assertEquals(1, run("-IsContextSame", "more", path)._1)
  }

  @Test
  def tooFewArgumentsExitMinusOne(): Unit = {
    // -IsContextSame needs both the text and a file, so passing just one argument fails.
    val (code, out) = run("-IsContextSame", "done")
    assertEquals(255, code)
    assertTrue(out, out.contains("Error to run option"))
  }
}

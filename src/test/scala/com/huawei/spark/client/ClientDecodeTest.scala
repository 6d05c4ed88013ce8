/*
 * Checks that ClientDecode turns Base64 of UTF-8 text, the form CrypterUtil.decrypt reverses, back
 * into the plain text, and that it returns null for null.
 */
package com.huawei.spark.client

import java.nio.charset.StandardCharsets
import java.util.Base64

import org.junit.Assert._
import org.junit.Test

class ClientDecodeTest {

  @Test
  def decodesThroughTheCrypterAndPassesNullOn(): Unit = {
    val encoded = Base64.getEncoder.encodeToString("s3cret-pass".getBytes(StandardCharsets.UTF_8))
    assertEquals("s3cret-pass", new ClientDecode().decode(encoded))
    assertNull(new ClientDecode().decode(null))
  }
}

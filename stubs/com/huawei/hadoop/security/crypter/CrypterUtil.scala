// Stand-in for the cluster's crypter, whose code and keys can't be had. Its encoding is Base64 of
// the UTF-8 text, and decrypt reverses it.
package com.huawei.hadoop.security.crypter

import java.nio.charset.StandardCharsets
import java.util.Base64

object CrypterUtil {
  def decrypt(encrypted: String): String =
    new String(Base64.getDecoder.decode(encrypted), StandardCharsets.UTF_8)
}

/*
 * Implements the password-decoding hook by handing the encoded text to CrypterUtil.decrypt; a null
 * input is logged as an error and yields null without calling it.
 */
package com.huawei.spark.client;

import com.huawei.hadoop.security.crypter.CrypterUtil;

import org.apache.spark.om.util.PasswordFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientDecode implements PasswordFactory {

  private static final Logger LOG = LoggerFactory.getLogger(ClientDecode.class);

  @Override
  public String decode(String encoded) {
    if (null == encoded) {
      LOG.error("The string to be decoded is null!");
      return null;
    }
    return CrypterUtil.decrypt(encoded);
  }
}

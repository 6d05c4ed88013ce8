/*
 * Enumerates JDBC connection configuration keys, some holding a {SPARK} placeholder that getValue
 * fills in.
 */
package com.huawei.spark.client;

public class JDBCConnectConf {

  public enum ConfVars {

    ZK_DIR("{SPARK}.thriftserver.zookeeper.dir"),
    HA_ENABLE("spark.thriftserver.ha.enabled"),
    SPARK_PRINCIPAL("{SPARK}.principal"),
    JDBC_URL("spark.jdbc.url"),
    ZK_PRINCIPAL("zookeeper.server.principal"),
    USER_PRINCIPAL("user.principal"),
    USER_KEYTAB("user.keytab"),
    IS_SECURITY("spark.security"),
    ZK_QUORUM("zk.quorum"),
    KRB5_CONF("krb5_conf_path");

    private final String value;

    ConfVars(String value) {
      this.value = value;
    }

    public String toString() {
      return value;
    }

    /**
     * Replaces only the first placeholder, e.g. ZK_DIR.getValue("myapp") gives
     * "myapp.thriftserver.zookeeper.dir"; keys without one come back unchanged, and "$" or "\" in
     * the argument follow regex replacement rules.
     */
    public String getValue(String replaceStr) {
      return value.replaceFirst("\\{SPARK\\}", replaceStr);
    }

  }

}

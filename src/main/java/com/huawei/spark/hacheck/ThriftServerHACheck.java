/*
 * Command-line probe that tries each comma-separated ZooKeeper address in turn, reads the given
 * node from the first one that answers, and prints the text before the first colon as
 * "SSS=<host>", or "SSS=null" when every attempt fails.
 */
package com.huawei.spark.hacheck;

import org.apache.zookeeper.ZooKeeper;

/**
 * test ha
 */
public class ThriftServerHACheck {
    public static void main(String[] args) throws Exception {
        String host = null;
        // The system property overrides args[0], but args[0] must still be passed because it is
        // evaluated as the default.
        String zkUrl = System.getProperty("spark.deploy.zookeeper.url", args[0]);
        String node = args[1];
        String[] zkUrls = zkUrl.split(",");
        boolean isSuccess = false;
        for (int i = 0; i < zkUrls.length; i++) {
            System.out.println("it's going to connect " + zkUrls[i]);
            ZooKeeper zkClient = null;
            try {
                zkClient = new ZooKeeper(zkUrls[i], 60000, null);
                // Node data such as "hostA:10000" gives host "hostA".
                host = new String(zkClient.getData(node, false, null), "UTF-8").split(":")[0];
            } catch (Exception e) {
                System.out.println("The i-th connecting to " + e.toString());
                continue;
            } finally {
                if (zkClient != null) {
                    zkClient.close();
                }
            }
            isSuccess = true;
            break;
        }
        if( !isSuccess ){
            System.out.println("Can't Connect to ZK!");
        }
        System.out.println();
        System.out.println("SSS=" + host);
    }
}

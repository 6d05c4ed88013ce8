/*
 * Command-line HDFS tool: init loads hdfs-site.xml, core-site.xml and kdc.conf from the classpath
 * into a static Configuration, logs in from a keytab when that configuration asks for Kerberos,
 * and builds a Hadoop FsShell. run then performs one of two checks or passes the arguments to the
 * shell, and main exits with the returned code, or -1 if anything throws. The init steps must run
 * in that order, since login, the shell and both checks read the shared conf.
 */
package com.huawei.spark.hdfsUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsShell;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

public class HDFSOption {

  private static final Logger LOG = Logger.getLogger(HDFSOption.class);

  private FsShell shell;
  private static Configuration conf;

  // config for security begin

  private static String PRNCIPAL_NAME = System.getProperty("principal");
  private static String PATH_TO_KEYTAB = System.getProperty("keytab");
  private static String PATH_TO_KRB5_CONF = null;
  // config for security end

  // config for HDFS access begin
  private static String PATH_TO_HDFS_SITE_XML = null;
  private static String PATH_TO_CORE_SITE_XML = null;

  // config for HDFS access end

  private void init() throws Exception {
    // Any failure from loading, login or shell creation is rewrapped with its message, and main
    // turns it into exit code -1.
    try {
      confLoad();
      authentication();

      instanceBuild();
    } catch (Exception e) {
      throw new Exception("Failed to init HDFSOption, " + e);
    }
  }

  private void confLoad() throws IOException {
    // Each path is filled only once and only when the resource exists on the classpath; kdc.conf
    // is also published as java.security.krb5.conf so the Kerberos login uses it.
    if (null == PATH_TO_KRB5_CONF && HDFSOption.class.getClassLoader() != null
        && HDFSOption.class.getClassLoader().getResource("kdc.conf") != null) {
      PATH_TO_KRB5_CONF = HDFSOption.class.getClassLoader().getResource("kdc.conf").getPath();
      System.setProperty("java.security.krb5.conf", PATH_TO_KRB5_CONF);
    }
    if (null == PATH_TO_HDFS_SITE_XML && HDFSOption.class.getClassLoader() != null
        && HDFSOption.class.getClassLoader().getResource("hdfs-site.xml") != null) {
      PATH_TO_HDFS_SITE_XML = HDFSOption.class.getClassLoader().getResource("hdfs-site.xml").getPath();
    }

    if (null == PATH_TO_CORE_SITE_XML && HDFSOption.class.getClassLoader() != null
        && HDFSOption.class.getClassLoader().getResource("core-site.xml") != null) {
      PATH_TO_CORE_SITE_XML = HDFSOption.class.getClassLoader().getResource("core-site.xml").getPath();
    }

    conf = new Configuration();
    conf.addResource(new Path(PATH_TO_HDFS_SITE_XML));
    conf.addResource(new Path(PATH_TO_CORE_SITE_XML));
  }

  private void authentication() throws IOException {
    // Runs only when the loaded configuration names kerberos in any letter case; principal and
    // keytab come from the "principal" and "keytab" system properties, and UGI gets the
    // configuration before the login.
    if (null != conf && "kerberos".equalsIgnoreCase(conf.get("hadoop.security.authentication"))) {
      conf.set("hadoop.security.authentication", "kerberos");
      UserGroupInformation.setConfiguration(conf);
      UserGroupInformation.loginUserFromKeytab(PRNCIPAL_NAME, PATH_TO_KEYTAB);
    }
  }

  private void instanceBuild() throws IOException {
    shell = new FsShell(conf);
  }

  private int run(String[] args) throws Exception {
    // the situation for uploading timeout
    if (args[0].indexOf("IsUploadTimeout") > 0) {
      return isUploadTimeout(args);
    }
    // the situation for comparing the first line of a file
    if (args[0].indexOf("IsContextSame") > 0) {
      return isContextSame(args);
    }

    return shell.run(args);
  }

  /**
   * Takes args[1] as the marker path and args[2] as a timeout in seconds; returns 0 when the
   * marker does not exist, -1 when its age reaches the timeout, else 1.
   */
  private int isUploadTimeout(String[] args) throws IOException {
    String hdfsMarkerPath = args[1];
    String timeOut = args[2];
    Path uploading = new Path(hdfsMarkerPath);
    FileSystem fs = uploading.getFileSystem(HDFSOption.conf);
    FileStatus[] fStatus = null;
    try {
      fStatus = fs.listStatus(uploading);
    } catch (FileNotFoundException e) {
      return 0;
    }
    long time = fStatus[0].getModificationTime();
    // Age is truncated to whole seconds: modified 125.4 s ago with timeout "120" gives 125 >= 120,
    // so -1; 119.9 s gives 119, so 1.
    if ((System.currentTimeMillis() - time) / 1000 >= Long.parseLong(timeOut)) {
      return -1;
    } else {
      return 1;
    }
  }

  /**
   * Compares the first line of file args[2] with args[1]; returns 0 on an exact match and 1
   * otherwise, including an empty file where readLine gives null.
   */
  private int isContextSame(String[] args) throws IOException {
    String context = args[1];
    String fileName = args[2];
    Path filePath = new Path(fileName);
    FileSystem fs = filePath.getFileSystem(HDFSOption.conf);
    BufferedReader br = new BufferedReader(new InputStreamReader(fs.open(filePath)));

    try {
      String line = br.readLine();
      if (null != line && line.equals(context)) {
        return 0;
      } else {
        return 1;
      }
    } catch (IOException e) {
      throw e;
    } finally {
      // Close failures are only logged, so they never replace the result or a read exception.
      try {
        if (null != br) {
          br.close();
        }
      } catch (IOException e) {
        LOG.error("IOException:" + e.getMessage());
      }
    }
  }

  /**
   * main.
   *
   * @param args args
   */
  public static void main(String[] args) {

    try {
      HDFSOption hdfsOption = new HDFSOption();
      hdfsOption.init();

      int resultCode = hdfsOption.run(args);
      System.out.println(new Date().toString() + " " + Arrays.toString(args) + " returnCode:" + resultCode);
      System.exit(resultCode);
    } catch (Exception e) {
      System.out.println(new Date().toString() + " Error to run option:" + Arrays.toString(args));
      System.exit(-1);
    }
  }
}

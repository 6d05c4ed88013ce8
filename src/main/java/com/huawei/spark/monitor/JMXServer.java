/*
 * Starts and stops a JMX remote endpoint for a Spark process. start registers Hadoop JVM metrics
 * and, only when spark.rmi.jmx.registry.port is set, creates an RMI registry and an RMI connector
 * server over the platform MBean server, both listening on the configured host. The registry and
 * connector kept in fields are what stop later shuts down, and both port values are checked to lie
 * in 1024–65535 before use.
 */
package com.huawei.spark.monitor;

import com.huawei.bigdata.om.controller.api.extern.monitor.RmiClientLocalhostSocketFactory;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.net.ServerSocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.metrics2.lib.DefaultMetricsSystem;
import org.apache.hadoop.metrics2.source.JvmMetrics;
import org.apache.spark.SparkConf;

/**
 * This class will be responsible for initializing/start the JMX service used by the process.
 */
public class JMXServer {
    private static final Log LOG = LogFactory.getLog(JMXServer.class);

    private static final String RMI_REGISTRY_PORT = "spark.rmi.jmx.registry.port";
    private static final String RMI_CONNECTOR_PORT = "spark.rmi.jmx.connector.port";
    private static final String RMI_REGISTRY_HOST = "spark.rmi.jmx.host";
    private static final String RMI_REGISTRY_CNTRNAME = "";
    private String jmxIp = null;
    private MBeanServer mBeanServer = null;
    private String connectorName = null;
    private JMXConnectorServer jmxConnectorServer = null;
    private Registry registry = null;
    private SparkConf conf;
    private String process = "";

    /**
     * This will create a new server instance.
     */
    public JMXServer(SparkConf conf, String process) {
        this.conf = conf;
        // Lowercased with the default locale; used as the metrics process name and as the fallback
        // connector name.
        this.process = process.toLowerCase(Locale.getDefault());

    }

    public void start() throws IOException {
        // Metrics are initialized before the port check, so JVM metrics are registered even when
        // the JMX server is not started.
        DefaultMetricsSystem.initialize("Spark");
        JvmMetrics.initSingleton(this.process, "");
        String jmxPortString = conf.get(RMI_REGISTRY_PORT, null);
        jmxIp = conf.get(RMI_REGISTRY_HOST, null);
        if (null == jmxPortString) {
            LOG.warn("spark.rmi.jmx.registry.port is not configured for the process " + this.process + ", so not starting the JMX server");
            return;
        }

        mBeanServer = ManagementFactory.getPlatformMBeanServer();

        int jmxPort = validatePort(RMI_REGISTRY_PORT, jmxPortString);
        int jmxConnectorServerPort = validateAndGetPort(conf, RMI_CONNECTOR_PORT);

        // Without a separate connector port, the connector shares the registry port.
        if (jmxConnectorServerPort == -1) {
            jmxConnectorServerPort = jmxPort;
        }

        connectorName = conf.get(this.process + RMI_REGISTRY_CNTRNAME, this.process);

        // One factory serves both the registry and the connector, so both listen only on the
        // address of spark.rmi.jmx.host.
        RMIServerSocketFactory ssf = new RMIServerSocketFactoryImpl(InetAddress.getByName(jmxIp));
        RmiClientLocalhostSocketFactory factory = null;
        // The localhost client socket factory is used only for a loopback host; otherwise null is
        // passed, so RMI uses its default client sockets.
        if ("127.0.0.1".equals(jmxIp) || "localhost".equals(jmxIp)) {
            factory = new RmiClientLocalhostSocketFactory();
        }
        registry = LocateRegistry.createRegistry(jmxPort, factory, ssf);

        Map<String, Object> env = new HashMap<String, Object>(2);

        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, ssf);
        env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, factory);
        JMXServiceURL url = getJmxUrl(jmxPort, jmxConnectorServerPort, connectorName);

        jmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mBeanServer);
        jmxConnectorServer.start();

        LOG.info("JMX service started successfully URL : " + url);
    }


    /**
     * Stops the connector before unexporting the registry; the forced unexport removes it even
     * while calls are in progress, and clearing the field keeps a second stop from repeating it.
     */
    public void stop() throws IOException {
        if (null != jmxConnectorServer) {
            jmxConnectorServer.stop();
            LOG.info("JMX Server stopped successfully");
        }
        if (null != registry) {
            UnicastRemoteObject.unexportObject(registry, true);
            registry = null;
        }
    }

    private JMXServiceURL getJmxUrl(int pPort, int cPort, String pServiceName) throws MalformedURLException {

        StringBuilder builder = new StringBuilder();
        builder.append("service:jmx:rmi://");

        if (cPort != -1) {
            builder.append(jmxIp);
            builder.append(":");
            builder.append(cPort);
            builder.append("/jndi/rmi://");
            builder.append(jmxIp);
            builder.append(":");
            builder.append(pPort);
            builder.append("/");
            builder.append(pServiceName);
            return new JMXServiceURL(builder.toString());
        }
        throw new MalformedURLException("illagle argument, the jmx port is not exist.");
    }

    /**
     * Binds each server socket to one fixed address; backlog 0 leaves the queue length to the
     * implementation default.
     */
    private static class RMIServerSocketFactoryImpl implements RMIServerSocketFactory {
        private final InetAddress localAddress;

        public RMIServerSocketFactoryImpl(InetAddress pAddress) {
            localAddress = pAddress;
        }

        public ServerSocket createServerSocket(int pPort) throws IOException {
            return ServerSocketFactory.getDefault().createServerSocket(pPort, 0, localAddress);
        }
    }

    /**
     * Reads an optional port property, trimming surrounding spaces before validation; returns -1
     * when the property is absent.
     */
    private int validateAndGetPort(SparkConf sparkConf, String property) {
        String jmxPort = sparkConf.get(property, null);
        if (null != jmxPort) {
            jmxPort = jmxPort.trim();
            return validatePort(property, jmxPort);
        }
        return -1;
    }

    /**
     * Accepts only whole numbers from 1024 to 65535 inclusive: "8080" passes, while "80" or "abc"
     * throw IllegalArgumentException naming the property.
     */
    private int validatePort(String property, String portString) {
        int port = -1;
        try {
            port = Integer.parseInt(portString);
        } catch (NumberFormatException ne) {
            throw new IllegalArgumentException(
                    "\"" + property + "\" number is not valid , configured port is " + portString + " , Allowed range [1024-65535].");
        }
        if (port < 1024 || port > 65535) {
            throw new IllegalArgumentException(
                    "\"" + property + "\" number is not valid , configured port is :" + portString + " , Allowed range [1024-65535].");
        }
        return port;
    }
}

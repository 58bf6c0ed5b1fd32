/*
 * Boots one node in order. The Jetty server starts first, so the address it advertises already
 * accepts connections; then come LivingLookout, ElectorManager, the node's entry in the message
 * center, message receiving and the other services, and last the app starters. A shutdown hook
 * runs stop, which undoes the registration, the leases and the server.
 */
package kd.bos.framework.lifecycle;

import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

import kd.bos.base.parameter.NewTenantParamInitService;
import kd.bos.cache.database.DatabaseCacheService;
import kd.bos.elect.ElectFactory;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.framework.lifecycle.appstart.AppStarterInstanceManager;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.framework.zoowhisper.superzoo.m.ElectorManager;
import kd.bos.instance.Instance;
import kd.bos.instance.LivingLookout;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.impl.MsgReceiveImpl;
import kd.bos.msgjet.websocket.jetty.JettyMsgWebSocketServlet;
import kd.bos.msgjet.websocket.tomcat.MsgwatchEndpointDeployer;
import kd.bos.resource.balancer.monitor.TenantMonitorReporter;
import kd.bos.util.CoreConstants;

/**
 * Starts the node: the web host with both websocket endpoints (the Jetty one at
 * /msgwatch/jetty, the JSR-356 one at /msgwatch/), then the node's services. It runs until the
 * process is stopped, and stops them on the way out.
 */
public class NodeStarter {

    private static final Log log = LogFactory.getLog(NodeStarter.class);

    /**
     * The same region name is used for setNode and deleteNode, so the node entry registered at
     * start is the one removed at stop.
     */
    private static final String REGION = "configUrl";

    private final Server server = new Server();

    /**
     * Null until start reaches the registration; stop needs it to delete the same node entry.
     */
    private String nodeName;

    public static void main(String[] args) throws Exception {
        NodeStarter node = new NodeStarter();
        // The hook is added before start, so a shutdown during start still runs stop.
        Runtime.getRuntime().addShutdownHook(new Thread(node::stop, "NodeStarter-stop"));
        node.start();
        // Blocks the main thread until the server stops.
        node.server.join();
    }

    /**
     * @return the web port
     */
    public int start() throws Exception {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(System.getProperty("web.host", "127.0.0.1"));
        // Port 0 lets Jetty pick a free port. The real one, read after server.start, is what gets
        // advertised and returned.
        connector.setPort(Integer.getInteger("web.port", 8080));
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(JettyMsgWebSocketServlet.class, "/msgwatch/jetty");
        // The configurator deploys the JSR-356 endpoint when the context starts, which happens in
        // server.start below.
        WebSocketServerContainerInitializer.configure(context, (servletContext, container) -> MsgwatchEndpointDeployer.deploy(container));
        server.setHandler(context);
        server.start();

        String address = connector.getHost() + ":" + connector.getLocalPort();
        LivingLookout.start(address);
        ElectorManager.init();
        nodeName = Instance.getInstanceId() + "(" + address + ")";
        ZooEventifyCenterFactory.getMessageCenter().setNode(REGION, CoreConstants.MONITORROOTPATH, nodeName, address);
        MsgReceiveImpl.start();
        new PreHeatService().start();
        new NewTenantParamInitService().start();
        new DatabaseCacheService().start();
        TenantMonitorReporter.getInstance().start(60, TimeUnit.SECONDS);
        if (Instance.getAppIds() != null) {
            AppStarterInstanceManager.getAppStarter(Instance.getAppIds()).forEach(AppStarter::start);
        }
        log.info("node " + nodeName + " of cluster " + Instance.getClusterName() + " started");
        return connector.getLocalPort();
    }

    public void stop() {
        // All steps share one try: the first failure skips the rest, including server.stop, and is
        // logged.
        try {
            TenantMonitorReporter.getInstance().stop();
            ZooEventifyCenterFactory.getMessageCenter().deleteNode(REGION, CoreConstants.MONITORROOTPATH, nodeName);
            // Stopping the electors releases any lease this instance holds, so another node can be
            // elected without waiting for the lease to expire.
            ElectFactory.stopAll();
            LivingLookout.stop();
            server.stop();
            log.info("node " + nodeName + " stopped");
        } catch (Exception e) {
            log.error("node stop error", e);
        }
    }
}

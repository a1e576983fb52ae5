/*
 * Runs a standalone Jetty server whose port and path come from the configured management prefix. A
 * ShutdownServlet mounted at path + "/shutdown" sits in a context wrapped by
 * ManagementEndpointsHandler, so a POST there stops the server. main blocks in join until that
 * happens.
 */
package app.utils.example;

import app.utils.config.ServerConfig;
import app.utils.server.ManagementEndpointsHandler;
import app.utils.server.ShutdownServlet;

import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Starts a management server at the configured management URL; a POST to its shutdown endpoint
 * stops it.
 */
public class ManagementServerExample {
    public static void main(String[] args) throws Exception {
        URL mgmtUrl = new URL(ServerConfig.getMgmtEndpointsPrefix());
        String path = mgmtUrl.getPath();

        Server server = new Server(mgmtUrl.getPort());
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ShutdownServlet(server)), path + "/shutdown");
        ManagementEndpointsHandler mgmtHandler = new ManagementEndpointsHandler(path);
        mgmtHandler.setHandler(context);
        server.setHandler(mgmtHandler);

        server.start();
        System.out.println("Management endpoints at " + mgmtUrl + ", stop with: curl -X POST " + mgmtUrl + "/shutdown");
        server.join();
    }
}

/*
 * Tests ShutdownServlet in two setups: a CXF Jetty engine shared with a JAX-RS endpoint and a
 * CamelContext, and a plain Jetty server built five times. In both, the servlet is reached through
 * ManagementEndpointsHandler at /mgmt/shutdown, a POST is expected to return 200, and the test
 * then waits for the server to stop.
 */
package app.utils.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.apache.camel.CamelContext;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

class ShutdownServletTest {
    @Path("/")
    public static class Resource {
        @GET
        public String get() {
            return "ok";
        }
    }

    /**
     * Builds the chain both tests use: the servlet at /mgmt/shutdown inside a context, wrapped by
     * a handler with prefix /mgmt.
     */
    private static ManagementEndpointsHandler mgmtHandler(ShutdownServlet servlet) {
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(servlet), "/mgmt/shutdown");
        ManagementEndpointsHandler handler = new ManagementEndpointsHandler("/mgmt");
        handler.setHandler(context);
        return handler;
    }

    /**
     * Sends a POST with an empty body and returns only the status code.
     */
    private static int post(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Test
    void postStopsCxfEngineAndCamelContext() throws Exception {
        int port;
        // Binds port 0 to get a free port, then releases it so the CXF engine and the endpoint can
        // use it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String mgmtUrl = "http://localhost:" + port + "/mgmt";
        // Points the management prefix at this port; the finally block clears it so other tests
        // see the default.
        System.setProperty("mgmt.endpoints.prefix", mgmtUrl);
        try {
            CamelContext camelContext = new DefaultCamelContext();
            camelContext.start();
            // The engine and the JAX-RS endpoint at /api both use this port; after shutdown the
            // test expects connections to /api to be refused.
            JettyHTTPServerEngine engine = BusFactory.getDefaultBus().getExtension(JettyHTTPServerEngineFactory.class)
                    .createJettyHTTPServerEngine(port, "http");
            engine.setHandlers(List.of(mgmtHandler(new ShutdownServlet(camelContext, engine))));
            JAXRSServerFactoryBean serverFactory = new JAXRSServerFactoryBean();
            serverFactory.setAddress("http://localhost:" + port + "/api");
            serverFactory.setResourceClasses(Resource.class);
            serverFactory.create();

            // Getting 200 shows that the answer is written before the server goes down.
            assertEquals(200, post(mgmtUrl + "/shutdown"));

            // Blocks until the engine's Jetty server has stopped, so the assertions below see the
            // final state.
            engine.getServer().join();
            assertTrue(camelContext.isStopped());
            assertThrows(ConnectException.class, () -> post("http://localhost:" + port + "/api"));
        } finally {
            System.clearProperty("mgmt.endpoints.prefix");
        }
    }

    @Test
    void eachPostStopsJettyServerAfterAnswering() throws Exception {
        // Five rounds, each on a new server with its own ephemeral port; each POST is expected to
        // stop only its own server.
        for (int i = 0; i < 5; i++) {
            Server server = new Server(0);
            server.setHandler(mgmtHandler(new ShutdownServlet(server)));
            server.start();
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();

            assertEquals(200, post("http://localhost:" + port + "/mgmt/shutdown"));

            // The stop completes after the answer is sent, so this polls every 100 ms, up to 100
            // times (about 10 seconds).
            for (int wait = 0; wait < 100 && !server.isStopped(); wait++) {
                Thread.sleep(100);
            }
            assertTrue(server.isStopped());
        }
    }
}

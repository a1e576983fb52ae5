/*
 * Shuts down the running server on a POST request, handing the work to a background thread so the
 * servlet can answer first. The constructor chosen sets one of two targets and leaves the other
 * null. With the CXF Jetty engine, the task stops Camel, removes the management servant, then
 * shuts down the engine and the default CXF bus. With a plain Jetty server, the task just stops
 * it. Each task waits 500 ms before stopping anything.
 */
package app.utils.server;

import app.utils.config.ServerConfig;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.camel.CamelContext;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownServlet extends AppServlet {
    private final Server server;
    private final JettyHTTPServerEngine serverEngine;
    private static Logger LOG = LoggerFactory.getLogger(ShutdownServlet.class);

    public ShutdownServlet(CamelContext context, JettyHTTPServerEngine serverEngine) {
        super(context);
        this.serverEngine = serverEngine;
        this.server = null;
    }

    public ShutdownServlet(Server server) {
        this.server = server;
        this.serverEngine = null;
    }

    @Override
    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response) throws ServletException, IOException {
        // A new single-thread executor per request runs whichever shutdown task is queued. The
        // servlet thread returns at once.
        ExecutorService service = Executors.newSingleThreadExecutor();

        if (null != this.serverEngine) {
            // CXF Jetty engine based endpoint is being shut down
            service.submit(() -> {
                try {
                    // Gives the 200 response time to reach the client before the engine and its
                    // endpoints go away.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    LOG.error("Interrupted");
                    Thread.interrupted();
                }

                if (null != this.getCamelContext()) {
                    LOG.info("Shutting down Camel routes, bye...");
                    this.getCamelContext().shutdown();
                }

                // Remove management endpoints
                LOG.info("Shutting down management endpoints, bye...");
                try {
                    // The management prefix must parse as a full URL. If it does not, only a
                    // warning is logged, and the engine and bus are still shut down below.
                    URL mgmtUrl = new URL(ServerConfig.getMgmtEndpointsPrefix());
                    this.serverEngine.removeServant(mgmtUrl);
                } catch (MalformedURLException e) {
                    LOG.warn(String.format("Converting %s to URL resulted in exception - management endpoints won't shut down as expected", ServerConfig.getMgmtEndpointsPrefix()), e);
                }

                serverEngine.shutdown();

                // Passing false returns an existing default bus without creating one, so a null
                // result means no bus to shut down.
                Bus cxfBus = BusFactory.getDefaultBus(false);
                if (null != cxfBus) {
                    LOG.info("Shutting down remaining cxf endpoints, bye...");
                    cxfBus.shutdown(true);
                }
            });
        }

        if (this.server != null) {
            // Stop the Jetty server instance
            service.submit(() -> {
                try {
                    LOG.info("Shutting down Jetty server, bye...");
                    // The delay gives the response time to reach the client before the server stops.
                    Thread.sleep(500);
                    this.server.stop();
                } catch (Exception e) {
                    LOG.error("Exception during shutdown", e);
                }
            });
        }

        // Only stops new tasks from being accepted. The queued shutdown task still runs to the end
        // on its own thread.
        service.shutdown();
        // Set right away, while the shutdown is still pending, so a 200 means the shutdown was
        // scheduled, not that it finished.
        response.setStatus(HttpServletResponse.SC_OK);
    }
}

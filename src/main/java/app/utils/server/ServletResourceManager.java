/*
 * Closes resources handed over at construction when the servlet context is destroyed, and does
 * nothing at startup. Resources are closed in the order they were passed. A failure on one is
 * logged and does not stop the rest from being closed.
 */
package app.utils.server;

import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServletResourceManager implements ServletContextListener {
    private static final Logger LOG = LoggerFactory.getLogger(ServletResourceManager.class);
    private List<AutoCloseable> resourcesToClose;

    public ServletResourceManager(AutoCloseable... resource) {
        // Null resources are tolerated and skipped on close
        this.resourcesToClose = resource == null ? null : Arrays.asList(resource);
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // Cleanup code when the application is stopped
        if (resourcesToClose != null) {
            for (AutoCloseable resource : resourcesToClose) {
                if (resource != null) {
                    try {
                        resource.close();
                    } catch (Exception e) {
                        // The exception is logged with the resource's class name, and the loop
                        // moves on to the next resource.
                        LOG.error("Failed to close resource: " + resource.getClass().getName(), e);
                    }
                }
            }
        }
    }
}

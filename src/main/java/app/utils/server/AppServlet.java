package app.utils.server;

import javax.servlet.http.HttpServlet;

import org.apache.camel.CamelContext;

/**
 * Base servlet that keeps the CamelContext handed to it, if any, for its subclasses.
 */
public class AppServlet extends HttpServlet {
    private final CamelContext camelContext;

    /**
     * With this constructor getCamelContext() returns null, and subclasses have to cope with that.
     */
    public AppServlet() {
        this(null);
    }

    public AppServlet(CamelContext camelContext) {
        this.camelContext = camelContext;
    }

    public CamelContext getCamelContext() {
        return camelContext;
    }
}

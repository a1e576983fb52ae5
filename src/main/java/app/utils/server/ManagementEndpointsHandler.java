/*
 * Guards a wrapped Jetty handler so it sees only requests for the listed management endpoints
 * under a configured prefix. The handler passes a request on only when the target starts with the
 * prefix, a slash and one of the endpoint names. Any other request is left untouched, so other
 * handlers can serve it.
 */
package app.utils.server;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;

public class ManagementEndpointsHandler extends HandlerWrapper {
    public final static List<String> MGMT_ALL_ENDPOINTS_PATH = List.of(
            "jolokia",
            "prometheus",
            "health",
            "ready",
            "info",
            "shutdown"
    );
    private final String mgmt;
    private final String middle;

    public ManagementEndpointsHandler(String mgmt) {
        this.mgmt = mgmt;
        // The slash is added only when the prefix lacks one. For example, both "/mgmt" and
        // "/mgmt/" give "/mgmt/health".
        this.middle = mgmt.endsWith("/") ? "" : "/";
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        if (shouldHandle(target)) {
            super.handle(target, baseRequest, request, response);
        }
    }

    private boolean shouldHandle(String target) {
        for (String endpointPath : MGMT_ALL_ENDPOINTS_PATH) {
            // This is a prefix test, so "/mgmt/healthz" or "/mgmt/info/extra" also reach the
            // wrapped handler.
            if (target.startsWith(String.format("%s%s%s", mgmt, middle, endpointPath))) {
                return true;
            }
        }
        return false;
    }
}

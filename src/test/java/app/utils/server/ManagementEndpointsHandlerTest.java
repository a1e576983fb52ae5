/*
 * Checks that ManagementEndpointsHandler passes to its wrapped handler only targets under its
 * prefix, both with and without a trailing slash. The handler is called directly, and the wrapped
 * handler only records each target it receives.
 */
package app.utils.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.jupiter.api.Test;

class ManagementEndpointsHandlerTest {
    @Test
    void onlyManagementEndpointsReachTheWrappedHandler() throws Exception {
        for (String prefix : List.of("/mgmt", "/mgmt/")) {
            List<String> reached = new ArrayList<>();
            ManagementEndpointsHandler handler = new ManagementEndpointsHandler(prefix);
            handler.setHandler(new AbstractHandler() {
                @Override
                public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
                    reached.add(target);
                }
            });

            // Null request objects are enough here because the wrapped handler reads only the
            // target.
            handler.handle("/mgmt/health", null, null, null);
            handler.handle("/api/x", null, null, null);

            // The prefix is the failure message, so it shows which variant failed.
            assertEquals(List.of("/mgmt/health"), reached, prefix);
        }
    }
}

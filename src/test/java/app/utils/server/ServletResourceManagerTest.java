/*
 * Checks that stopping the server makes ServletResourceManager close its resources in the order
 * given, and that a close that throws does not keep the later ones from closing. Each resource
 * records its name in a shared list.
 */
package app.utils.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;

class ServletResourceManagerTest {
    @Test
    void contextStopClosesEveryResourceDespiteAFailingOne() throws Exception {
        List<String> closed = new ArrayList<>();
        AutoCloseable failing = () -> {
            closed.add("failing");
            throw new IllegalStateException("close failed");
        };
        ServletContextHandler context = new ServletContextHandler();
        context.addEventListener(new ServletResourceManager(() -> closed.add("first"), failing, () -> closed.add("last")));
        Server server = new Server(0);
        server.setHandler(context);
        server.start();

        // Stopping the server destroys the context, which is when the listener is expected to
        // close the resources.
        server.stop();

        assertEquals(List.of("first", "failing", "last"), closed);
    }
}

package app.utils.security.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * CXF client out interceptor that puts the Authorization header returned by the given function on
 * every outgoing request, fetched when the request is sent. Used for sync and async calls alike.
 */
public class AsyncClientInterceptor extends AbstractPhaseInterceptor<Message> {
    private final AppClientAuth.GetAuthHeaderFun authHeaderFun;

    public AsyncClientInterceptor(AppClientAuth.GetAuthHeaderFun authHeaderFun) {
        // SETUP is the first out phase, so the header is in place before any later interceptor or
        // the conduit reads the protocol headers.
        super(Phase.SETUP);
        this.authHeaderFun = authHeaderFun;
    }

    @Override
    public void handleMessage(Message message) throws Fault {
        String authHeader;
        try {
            // A fresh header is fetched for every message; a failure becomes a Fault and aborts
            // the call.
            authHeader = authHeaderFun.generate();
        } catch (Exception e) {
            throw new Fault(e);
        }
        @SuppressWarnings("unchecked")
        Map<String, List<String>> headers = (Map<String, List<String>>) message.get(Message.PROTOCOL_HEADERS);
        if (headers == null) {
            // Case-insensitive keys, as HTTP headers are, so a lookup of "authorization" finds
            // this entry.
            headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            message.put(Message.PROTOCOL_HEADERS, headers);
        }
        // Replaces any Authorization value already present. The list is an ArrayList, not List.of,
        // so later code can still add to it.
        headers.put("Authorization", new ArrayList<>(List.of(authHeader)));
    }
}

package app.utils.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.utils.security.client.AppClientAuth;
import app.utils.security.server.oauth.DynamicKeyJwtAccessTokenValidator;
import app.utils.security.server.oauth.JwtAccessTokenAuthenticator;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.OAuth2Exception;
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxrs.client.JAXRSClientFactoryBean;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.rs.security.oauth2.filters.OAuthRequestFilter;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.security.Constraint;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SecurityTest {
    /**
     * The name of every system property set in startProvider, so stopProvider can clear each one.
     */
    private static final String[] SETTINGS = {"token.endpoint", "oauth.client.id", "oauth.client.secret",
            "oauth.provider.token.endpoint", "oauth.provider.jwks.endpoint"};
    private static MockOAuth2Server provider;

    /**
     * A minimal JAX-RS resource; a 200 from it shows that the request got past the OAuth filter.
     */
    @Path("/")
    public static class Resource {
        @GET
        public String get() {
            return "ok";
        }
    }

    /**
     * A single mock provider serves every test. Its issuer "default" supplies both token endpoints
     * and the JWKS endpoint that the validators read through system properties.
     */
    @BeforeAll
    static void startProvider() {
        provider = new MockOAuth2Server();
        provider.start();
        String tokenEndpoint = provider.tokenEndpointUrl("default").toString();
        System.setProperty("token.endpoint", tokenEndpoint);
        System.setProperty("oauth.client.id", "my-client");
        System.setProperty("oauth.client.secret", "my-secret");
        System.setProperty("oauth.provider.token.endpoint", tokenEndpoint);
        System.setProperty("oauth.provider.jwks.endpoint", provider.jwksUrl("default").toString());
    }

    @AfterAll
    static void stopProvider() {
        provider.shutdown();
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
    }

    /**
     * Checks for the Bearer scheme, skips its 7 characters, and returns the JWT's subject.
     */
    private static String subjectOf(String authHeader) throws Exception {
        assertTrue(authHeader.startsWith("Bearer "), authHeader);
        return SignedJWT.parse(authHeader.substring("Bearer ".length())).getJWTClaimsSet().getSubject();
    }

    @Test
    void legacyOidcHeaderComesFromPasswordGrant() throws Exception {
        // The test expects the token's subject to be the user name that was passed.
        assertEquals("alice", subjectOf(AppClientAuth.getLegacyOIDCAuthHeader("alice", "secret")));

        // token_type is case-insensitive
        HttpServer lowercaseProvider = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Answers any request with a fixed token body, sets the length from the byte count, and
        // closes the exchange.
        lowercaseProvider.createContext("/token", exchange -> {
            byte[] body = "{\"access_token\":\"abc\",\"token_type\":\"bearer\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        lowercaseProvider.start();
        // Saves the mock provider's endpoint so the finally block can restore it for the
        // assertions that follow.
        String tokenEndpoint = System.getProperty("token.endpoint");
        System.setProperty("token.endpoint", "http://localhost:" + lowercaseProvider.getAddress().getPort() + "/token");
        try {
            assertEquals("Bearer abc", AppClientAuth.getLegacyOIDCAuthHeader("alice", "secret"));
        } finally {
            System.setProperty("token.endpoint", tokenEndpoint);
            lowercaseProvider.stop(0);
        }

        // An empty user name is expected to be rejected.
        assertThrows(IllegalArgumentException.class, () -> AppClientAuth.getLegacyOIDCAuthHeader("", "secret"));

        // The queued callback makes the next token request fail with invalid_grant, and the test
        // expects the thrown message to end with that error code.
        provider.enqueueCallback(new DefaultOAuth2TokenCallback() {
            @Override
            public Map<String, Object> addClaims(TokenRequest tokenRequest) {
                throw new OAuth2Exception(OAuth2Error.INVALID_GRANT, "wrong password");
            }
        });
        Exception e = assertThrows(Exception.class, () -> AppClientAuth.getLegacyOIDCAuthHeader("alice", "wrong"));
        assertTrue(e.getMessage().endsWith("invalid_grant"), e.getMessage());
    }

    @Test
    void jwtHeaderComesFromClientCredentialsGrant() throws Exception {
        // The token comes from the client credentials in the system properties, so its subject is
        // expected to be the client id "my-client".
        assertEquals("my-client", subjectOf(AppClientAuth.getJWTAuthHeader()));
    }

    @Test
    void cxfClientCallsCarryTheTokenThatTheValidatorChecks() throws Exception {
        // Server side: the CXF filter validates tokens with DynamicKeyJwtAccessTokenValidator and
        // is told not to require the endpoint address as audience.
        OAuthRequestFilter filter = new OAuthRequestFilter();
        filter.setTokenValidator(new DynamicKeyJwtAccessTokenValidator());
        filter.setAudienceIsEndpointAddress(false);
        JAXRSServerFactoryBean serverFactory = new JAXRSServerFactoryBean();
        // freePort finds a port and releases it so that CXF can bind it.
        serverFactory.setAddress("http://localhost:" + freePort() + "/api");
        serverFactory.setResourceClasses(Resource.class);
        serverFactory.setProvider(filter);
        Server server = serverFactory.create();
        try {
            // Reads back the address CXF actually bound, for the clients below.
            String address = server.getDestination().getAddress().getAddress().getValue();

            JAXRSClientFactoryBean withAuth = new JAXRSClientFactoryBean();
            withAuth.setAddress(address);
            // Configures the client factory; clients created from it are expected to get 200 on
            // both a sync and an async call.
            AppClientAuth.setJWTAuthHeader(withAuth);
            assertEquals(200, withAuth.createWebClient().get().getStatus());
            assertEquals(200, withAuth.createWebClient().async().get().get().getStatus());

            // With no Authorization header, the filter answers 401.
            assertEquals(401, WebClient.create(address).get().getStatus());

            // Signed by a key whose ID the provider's JWK set lacks
            String foreign = sign(new RSASSASigner(new RSAKeyGenerator(2048).keyID("unknown").generate()),
                    JWSAlgorithm.RS256, "default", "unknown");
            // sign still gives this token the provider's issuer and a one-minute expiry, yet the
            // test expects 401.
            Response response = WebClient.create(address).header("Authorization", "Bearer " + foreign).get();
            assertEquals(401, response.getStatus());
        } finally {
            server.destroy();
        }
    }

    @Test
    void jettyAuthenticatorAcceptsOnlyRsaTokensForTheRequestUrl() throws Exception {
        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        Constraint constraint = new Constraint(Constraint.__OPENID_AUTH, "user");
        constraint.setAuthenticate(true);
        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setPathSpec("/api/*");
        mapping.setConstraint(constraint);
        security.setConstraintMappings(List.of(mapping));
        security.setAuthenticator(new JwtAccessTokenAuthenticator());
        // Jetty wants a LoginService beside the authenticator, which never calls it
        HashLoginService loginService = new HashLoginService("none");
        loginService.setUserStore(new UserStore());
        security.setLoginService(loginService);

        ServletContextHandler context = new ServletContextHandler();
        context.setSecurityHandler(security);
        context.addServlet(OkServlet.class, "/api/*");
        org.eclipse.jetty.server.Server jetty = new org.eclipse.jetty.server.Server(0);
        jetty.setHandler(context);
        jetty.start();
        try {
            // The server was built with port 0, so the port it actually uses is read from its
            // connector.
            String url = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/api/x";

            // Only this case passes: an RS256 token from the provider whose audience is exactly
            // the request URL. Each of the next four differs in one way (a different audience, a
            // value that is not a JWT, an HS256 HMAC signature, no header at all) and each expects
            // 401.
            assertEquals(200, get(url, provider.issueToken("default", "alice", url).serialize()));
            assertEquals(401, get(url, provider.issueToken("default", "alice", "other").serialize()));
            assertEquals(401, get(url, "not-a-jwt"));
            assertEquals(401, get(url, sign(new MACSigner(new byte[32]), JWSAlgorithm.HS256, url, null)));
            assertEquals(401, get(url, null));
        } finally {
            jetty.stop();
        }
    }

    /**
     * Answers 200 to any GET, so a 200 means the security handler let the request through.
     */
    public static class OkServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) {
            response.setStatus(200);
        }
    }

    /**
     * Builds a JWT with the provider's issuer and the given audience, issued now and expiring
     * 60,000 ms (one minute) later. A null keyId leaves out the key ID.
     */
    private static String sign(JWSSigner signer, JWSAlgorithm algorithm, String audience, String keyId) throws Exception {
        JWTClaimsSet claims = new JWTClaimsSet.Builder()
                .issuer(provider.issuerUrl("default").toString())
                .audience(audience)
                .issueTime(new Date())
                .expirationTime(new Date(System.currentTimeMillis() + 60_000))
                .build();
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(algorithm).type(JOSEObjectType.JWT).keyID(keyId).build(), claims);
        jwt.sign(signer);
        return jwt.serialize();
    }

    /**
     * Binds port 0 to get a free port number; the port is released when the socket closes.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Sends a GET, adding a Bearer header only when the token is non-null, and returns just the
     * status, discarding the body.
     */
    private static int get(String url, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }
}

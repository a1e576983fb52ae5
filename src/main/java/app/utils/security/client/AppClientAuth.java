/*
 * Builds Authorization header values for outgoing calls, either from a password-grant POST to a
 * configured token endpoint or from an OAuth client-credentials grant. Both read their settings
 * through cfg() on every call, so they use whatever configuration the AppConfig singleton holds at
 * that moment. The two set methods wrap the matching get method in a GetAuthHeaderFun and add an
 * AsyncClientInterceptor built from it to the client factory's out interceptors.
 */
package app.utils.security.client;

import app.utils.config.AppConfig;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.AccessToken;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.cxf.jaxrs.AbstractJAXRSFactoryBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppClientAuth {
    private static final Logger LOG = LoggerFactory.getLogger(AppClientAuth.class);

    private static final String DEFAULT_LEGACY_PUBLIC_CLIENT_ID = "YOUR_PUBLIC_CLIENT_ID";
    private static final String DEFAULT_LEGACY_OIDC_SCOPE = "openid";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final TypeReference<HashMap<String,String>> HASH_MAP_TYPE_REF = new TypeReference<>() {};
    private static final HttpClient httpClient = HttpClient.newHttpClient();

    /**
     * Fetches the singleton on each call instead of caching it, so after AppConfig.reload() the
     * next token request reads the rebuilt configuration.
     */
    public static CompositeConfiguration cfg() {
        return AppConfig.getInstance().getConfigs();
    }

    public static String getLegacyOIDCAuthHeader(String oidcUsername, String oidcPassword) throws Exception
    {
        if (oidcUsername == null || oidcUsername.isEmpty()) {
            throw new IllegalArgumentException("OIDC username is a required parameter");
        }
        // The username must be non-empty, but the password only has to be non-null, so an empty
        // password is sent as an empty form field.
        if (oidcPassword == null) {
            throw new IllegalArgumentException("OIDC password is a required parameter");
        }

        String tokenEndpoint = cfg().getString("token.endpoint");
        if (tokenEndpoint == null || tokenEndpoint.isEmpty()) {
            throw new Exception("Token endpoint setting is null or empty");
        }

        // An unset client id falls back to the default constant, while an id set to an empty
        // string is rejected instead.
        String clientId = cfg().getString("public.client.id");
        if (clientId == null) {
            clientId = DEFAULT_LEGACY_PUBLIC_CLIENT_ID;
        } else if (clientId.isEmpty()) {
            throw new Exception("OIDC client ID setting is empty");
        }

        String scope = cfg().getString("scope");
        if (scope == null) {
            scope = DEFAULT_LEGACY_OIDC_SCOPE;
        }

        // Each value is URL-encoded as UTF-8 so that characters such as & or = cannot split the
        // form body; a password "a&b" is sent as "a%26b".
        String requestBody = "grant_type=password&scope=" + URLEncoder.encode(scope, StandardCharsets.UTF_8)
                + "&username=" + URLEncoder.encode(oidcUsername, StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(oidcPassword, StandardCharsets.UTF_8)
                + "&client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(tokenEndpoint))
                .header("Content-Type","application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();

        // Blocks on the shared client until the response arrives; the body is taken as a stream
        // and parsed as JSON below.
        HttpResponse<InputStream> httpResponse = httpClient.send(request,HttpResponse.BodyHandlers.ofInputStream());

        Map<String,String> responseMap;
        try {
            // The body is parsed before the status is checked so that a non-200 reply can report
            // its "error" field; a body that is not a JSON object of strings fails here with the
            // parse exception, whatever the status.
            responseMap=OBJECT_MAPPER.readValue(httpResponse.body(), HASH_MAP_TYPE_REF);
        } catch (Exception ex) {
            throw new Exception("Can not parse response from  OIDC Access Token service: ", ex);
        }

        if ( httpResponse.statusCode() != 200 ) {
            if (responseMap.get("error") != null) {
                throw new Exception("OIDC Access Token request failed: " + responseMap.get("error"));
            } else {
                throw new Exception("OIDC token endpoint replied with HTTTP " + httpResponse.statusCode() +
                        " on token request");
            }
        }

        // The token_type value is case-insensitive, so "bearer" is accepted too.
        if ( !"Bearer".equalsIgnoreCase(responseMap.get("token_type"))) {
            throw new Exception("Token returned from OIDC Access Token service is not of Bearer type");
        }

        // The prefix is always written as "Bearer", whatever casing the server returned in
        // token_type.
        return "Bearer " + responseMap.get("access_token");
    }

    public static void setLegacyOIDCAuthHeader(AbstractJAXRSFactoryBean clientFactory, String username, String password )
    {
        // The lambda keeps the username and password, and each generate call runs the whole token
        // request again; no token is cached here.
        GetAuthHeaderFun authHeaderFun = () -> { return getLegacyOIDCAuthHeader(username,password); };

        AsyncClientInterceptor outInterceptor = new AsyncClientInterceptor(authHeaderFun);
        clientFactory.getOutInterceptors().add(outInterceptor);
    }

    public static String getJWTAuthHeader() throws Exception {
        ClientID clientID = new ClientID(cfg().getString("oauth.client.id"));
        Secret clientSecret = new Secret(cfg().getString("oauth.client.secret"));
        URI tokenEndpoint = new URI(cfg().getString("oauth.provider.token.endpoint"));

        // With ClientSecretBasic the client id and secret travel in an HTTP Basic Authorization
        // header rather than in the form body.
        ClientAuthentication clientAuth = new ClientSecretBasic(clientID,clientSecret);

        TokenRequest request = new TokenRequest(tokenEndpoint,clientAuth,new ClientCredentialsGrant());
        HTTPResponse httpResponse = request.toHTTPRequest().send();
        if ( httpResponse.getStatusCode() != HTTPResponse.SC_OK) {
            throw new Exception(String.format("JWT Access Token request failed with HTTP status code %d: %s ",
                    httpResponse.getStatusCode(), httpResponse.getContent()));
        }
        // The cast relies on the earlier 200 check, so only a successful token response reaches
        // this point.
        TokenResponse tokenResponse = TokenResponse.parse(httpResponse);
        AccessToken accessToken = ((AccessTokenResponse) tokenResponse).getTokens().getAccessToken();
        // The scheme comes from the token's own type rather than a fixed string, so a Bearer token
        // with value abc yields "Bearer abc".
        return String.format("%s %s", accessToken.getType().getValue(), accessToken.getValue());
    }

    public static void setJWTAuthHeader(AbstractJAXRSFactoryBean clientFactory )
    {
        // As with the legacy variant, every generate call makes a fresh client-credentials
        // request.
        GetAuthHeaderFun authHeaderFun = () -> { return getJWTAuthHeader(); };

        AsyncClientInterceptor outInterceptor = new AsyncClientInterceptor(authHeaderFun);
        clientFactory.getOutInterceptors().add(outInterceptor);
    }


    /**
     * Unlike java.util.function.Supplier, generate may throw checked exceptions, which both token
     * methods declare.
     */
    @FunctionalInterface
    public interface GetAuthHeaderFun {
        String generate() throws Exception;
    }
}

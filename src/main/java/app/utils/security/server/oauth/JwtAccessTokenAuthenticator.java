/*
 * Authenticates Jetty requests by checking a bearer JWT from the Authorization header against keys
 * from the configured JWKS endpoint. The request handler pulls the token out and calls the boolean
 * verifier. The verifier parses the token, maps its header algorithm to an RSA algorithm, and runs
 * a Nimbus processor built for that request. The processor checks the key, signature, "JWT" type,
 * required claims and an audience equal to the request URL. Any failure yields an unauthenticated
 * result; success grants a nameless identity holding the role "user".
 */
package app.utils.security.server.oauth;

import app.utils.config.AppConfig;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.DefaultJOSEObjectTypeVerifier;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.security.DefaultUserIdentity;
import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.security.authentication.LoginAuthenticator;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.UserIdentity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtAccessTokenAuthenticator extends LoginAuthenticator {
  private static final Logger LOG = LoggerFactory.getLogger(JwtAccessTokenAuthenticator.class);
  /**
   * DefaultJWTClaimsVerifier rejects a token that lacks any of these four claims, even if its
   * signature is good.
   */
  private static final Set<String> REQUIRED_CLAIMS = Set.of("iss", "iat", "exp", "aud");
  /**
   * Shared by all requests, with caching turned on, so keys are not downloaded again for every
   * token.
   */
  private final JWKSource<SecurityContext> jwkSource;

  @SuppressWarnings("resource")
  public JwtAccessTokenAuthenticator() {
    try {
        URI uri = new URI(AppConfig.getInstance().getConfigs().getString("oauth.provider.jwks.endpoint"));
        URL url = uri.toURL();

        jwkSource = JWKSourceBuilder
              .create(url)
              .cache(true)
              .build();
    } catch (URISyntaxException | MalformedURLException e) {
        throw new RuntimeException(e);
    }
  }

  @Override
  public Authentication validateRequest(ServletRequest req, ServletResponse res, boolean mandatory)
        throws ServerAuthException {
    HttpServletRequest request = (HttpServletRequest) req;

    String authzHeader = request.getHeader("Authorization");

    // The prefix match is case-sensitive and needs exactly one space, so a header such as "bearer
    // abc" falls through to UNAUTHENTICATED.
    if (authzHeader != null && authzHeader.startsWith("Bearer ")) {
        String accessToken = authzHeader.substring("Bearer ".length());

        // The header "Bearer " with nothing after it yields an empty token and is treated as
        // unauthenticated.
        if (accessToken != null && !accessToken.isEmpty()) {
            // Perform access token verification
            boolean isAccessTokenValid = verifyJWTAccessToken(request, accessToken);
            
            if (isAccessTokenValid) {
                // Neither a subject nor a principal is attached, so downstream code sees only the
                // "user" role, with no identity from the token's claims.
                UserIdentity user = new DefaultUserIdentity(null, null, new String[]{"user"});
                return new UserAuthentication(getAuthMethod(), user);
            }
        }
    }

    // Returned for a missing header, a bad token or a failed check alike, whatever the value of
    // mandatory.
    return Authentication.UNAUTHENTICATED;
  }

  private boolean verifyJWTAccessToken(HttpServletRequest request, String accessToken) {
    try {
      final JWT decodedJwt = JWTParser.parse(accessToken);
      // The algorithm is read from the unverified header only to choose the key selector;
      // getAlgorithm rejects anything other than RS256, RS384 or RS512.
      final String algorithmName = decodedJwt.getHeader().getAlgorithm().toString();
      final JWSAlgorithm algorithm = getAlgorithm(algorithmName);

      final ConfigurableJWTProcessor<SecurityContext> processor = getProcessor(request, algorithm);

      // Throws on a bad signature, an unmatched key, a wrong type or failing claims, so reaching
      // the next line means every check passed.
      processor.process(decodedJwt, null);

      LOG.debug("Access Token with algorithm {} is valid", algorithmName);
      return true;
    } catch (ParseException | BadJOSEException | JOSEException e) {
      LOG.error("Access Token is not valid", e);
    } catch (Exception e) {
        LOG.error("An unexpected error occurred during Access Token validation", e);
    }

    return false;
  }

  /**
   * Unknown names throw BadJOSEException, which the verifier catches and turns into false. For
   * example, an HS256 or "none" header is rejected before any key lookup.
   */
  private JWSAlgorithm getAlgorithm(String algorithmName) throws BadJOSEException {
    switch (algorithmName) {
      case "RS256":
        return JWSAlgorithm.RS256;
      case "RS384":
        return JWSAlgorithm.RS384;
      case "RS512":
        return JWSAlgorithm.RS512;
      default:
        throw new BadJOSEException("Unsupported algorithm: " + algorithmName);
    }
  }

  private ConfigurableJWTProcessor<SecurityContext> getProcessor(HttpServletRequest request, JWSAlgorithm algorithm) {
    JWSKeySelector<SecurityContext> keySelector =
            new JWSVerificationKeySelector<>(algorithm, jwkSource);

    String requestPath = request.getRequestURL().toString();
    final JWTClaimsSet exactMatchClaims = new JWTClaimsSet.Builder()
            .audience(requestPath)
            .build();

    final ConfigurableJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();
    // The token header's typ must be "JWT"; a token whose typ is something else fails here.
    processor.setJWSTypeVerifier(new DefaultJOSEObjectTypeVerifier<>(new JOSEObjectType("JWT")));
    processor.setJWSKeySelector(keySelector);
    // The verifier requires the exact audience match and all the required claims; it also checks
    // the exp claim, so expired tokens are refused.
    processor.setJWTClaimsSetVerifier(new DefaultJWTClaimsVerifier<>(exactMatchClaims,  REQUIRED_CLAIMS));
    return processor;
  }

  @Override
  public String getAuthMethod() {
     return "OAUTH";
  }

  @Override
  public boolean secureResponse(ServletRequest request, ServletResponse response, boolean mandatory, Authentication.User validatedUser)
        throws ServerAuthException {
     // No work is done on the response, and it is always reported as secured.
     return true;
  }
}

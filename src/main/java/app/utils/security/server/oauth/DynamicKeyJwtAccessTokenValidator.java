/*
 * Validates the signature of a JWT access token for CXF's OAuth2 filter using a public key fetched
 * at runtime rather than a fixed one. The constructor builds a cached JWK source from the
 * configured JWKS endpoint. For each token, the verifier method looks up the key whose id equals
 * the token header's key id, turns it into an RSA public key, and pairs it with the header's
 * signature algorithm.
 */
package app.utils.security.server.oauth;

import app.utils.config.AppConfig;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.KeySourceException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.SecurityContext;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.PublicKey;
import java.util.List;

import org.apache.cxf.rs.security.jose.jws.JwsSignatureVerifier;
import org.apache.cxf.rs.security.jose.jws.PublicKeyJwsSignatureVerifier;
import org.apache.cxf.rs.security.jose.jwt.JwtToken;
import org.apache.cxf.rs.security.oauth2.filters.JwtAccessTokenValidator;

public class DynamicKeyJwtAccessTokenValidator extends JwtAccessTokenValidator {
  /**
   * Built once per validator, so every token verification shares one cache of keys fetched from
   * the provider.
   */
  private final JWKSource<SecurityContext> jwkSource;

  public DynamicKeyJwtAccessTokenValidator() {
    try {
        // A missing or malformed endpoint setting fails construction with an unchecked exception
        // instead of failing each token later.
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
  protected JwsSignatureVerifier getInitializedSignatureVerifier(JwtToken jwt) {
    PublicKey publicKey = null;

    try {
      // Keys are matched on key id alone, so a key with the right id is selected whatever its type
      // or intended use.
      final JWKMatcher keyMatcher = new JWKMatcher.Builder()
              .keyID(jwt.getJwsHeaders().getKeyId())
              .build();
      final JWKSelector keySelector = new JWKSelector(keyMatcher);

      List<JWK> jwks = jwkSource.get(keySelector, null);
      // No key with that id in the provider's set means the token cannot be verified, so the
      // method throws instead of returning a verifier.
      if (jwks.isEmpty()) {
        throw new RuntimeException("Failed to find a matching public key for JWT verification. Key ID '" + jwt.getJwsHeaders().getKeyId() + "' does not correspond to any key in the JWK set retrieved from provider");
      }

      // Only the first matching key is used, so if the set holds duplicate ids the others are
      // never tried.
      JWK jwk = jwks.get(0);
      // A JOSEException from this conversion surfaces as the "Unable to convert" runtime exception
      // below.
      publicKey = jwk.toRSAKey().toPublicKey();
    } catch (KeySourceException e) {
      throw new RuntimeException("Unable to get Access Token signature Public Key from provider", e);
    } catch (JOSEException e) {
      throw new RuntimeException("Unable to convert Access Token signature Public Key from provider", e);
    }

    // The algorithm comes from the token's own header, so the verifier checks the signature with
    // whatever algorithm the token declares, using the resolved key.
    return new PublicKeyJwsSignatureVerifier(publicKey, jwt.getJwsHeaders().getSignatureAlgorithm());
  }
}

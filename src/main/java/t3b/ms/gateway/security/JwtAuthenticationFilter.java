/*
 * Builds a Spring Security context from an HS256-signed Bearer token but never rejects a request
 * itself. It takes the Authorization header, strips the prefix and verifies the rest with a
 * decoder built once from the configured key. The user_name claim becomes the principal and each
 * authorities entry a granted authority.
 */
package t3b.ms.gateway.security;

import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.*;
import org.springframework.security.oauth2.jwt.NimbusReactiveJwtDecoder;
import org.springframework.stereotype.Component;
import org.springframework.web.server.*;

import reactor.core.publisher.Mono;

/**
 * Authenticates a request by a valid HS256 Bearer JWT (claims user_name, authorities).
 */
@Component
public class JwtAuthenticationFilter implements WebFilter {

	private final NimbusReactiveJwtDecoder decoder;

	public JwtAuthenticationFilter(@Value("${config.security.oauth.jwt.key}") String key) {
		// getBytes() uses the platform default charset, so the signer must encode the same key
		// text the same way or every signature check fails.
		decoder = NimbusReactiveJwtDecoder.withSecretKey(new SecretKeySpec(key.getBytes(), "HmacSHA256")).build();
	}

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
		// Nothing is read here until something downstream subscribes to the security context. A
		// decode error, such as a bad signature, or an exception while mapping becomes an empty
		// Mono, so the request just stays unauthenticated.
		Mono<SecurityContextImpl> context = Mono.justOrEmpty(exchange.getRequest().getHeaders().getFirst("Authorization"))
				.filter(authorization -> authorization.startsWith("Bearer "))
				.flatMap(authorization -> decoder.decode(authorization.substring(7)))
				.map(jwt -> new SecurityContextImpl(new UsernamePasswordAuthenticationToken(
						jwt.getClaimAsString("user_name"), null, jwt.getClaimAsStringList("authorities").stream()
								.map(SimpleGrantedAuthority::new).toList())))
				.onErrorResume(e -> Mono.empty());
		// The request always goes on down the chain, and the access rules further down decide what
		// a missing context means.
		return chain.filter(exchange).contextWrite(ReactiveSecurityContextHolder.withSecurityContext(context));
	}

}

/*
 * Global gateway filter applied to every routed request: it rejects requests that lack a sistema
 * header, logs token requests that use Basic authorization before and after forwarding, and marks
 * each response as JSON once the downstream call completes.
 */
package t3b.ms.gateway.setups;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
public class GlobalFiltering implements GlobalFilter {

	private static final Logger log = LoggerFactory.getLogger(GlobalFiltering.class);

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {

		log.info("Ejecutando Pre Filter");

		HttpHeaders headers = exchange.getRequest().getHeaders();
		// Every request must identify the calling client system
		if (!headers.containsKey("sistema")) {
			// Thrown before the chain runs, so the request is never forwarded and the caller gets
			// a 401.
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"No se ha proporcionado la cabecera del sistema cliente.");
		} else if (isBasicAuthorization(headers)) {
			log.info("Solicitud generación de token por sistema cleinte: " + headers.get("sistema").get(0));
		}

		// The lambda runs only after the downstream chain completes, which makes it the
		// post-filter step.
		return chain.filter(exchange).then(Mono.fromRunnable(() -> {

			log.info("Ejecutando Post Filter");
			if (isBasicAuthorization(headers)) {
				log.info("Token generado satisfactoriamente para el sistema cliente: " + headers.get("sistema").get(0));
			}

			exchange.getResponse().getHeaders().setContentType(MediaType.APPLICATION_JSON);

		}));
	}

	private boolean isBasicAuthorization(HttpHeaders headers) {
		String authorization = headers.getFirst("Authorization");
		// Case-sensitive substring test: "Basic x" matches, while "basic x" or a missing header
		// does not.
		return authorization != null && authorization.contains("Basic");
	}

}

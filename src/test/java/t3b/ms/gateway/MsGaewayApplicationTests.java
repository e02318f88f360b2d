/*
 * Starts the whole gateway on a random port against a local echo server and checks the header,
 * role and token rules end to end. The static block starts the echo server before the Spring
 * context loads. The system properties it sets then route all three service names there through
 * the simple discovery client. Each echo reply is the running hit count plus the request URI,
 * delayed by two seconds.
 */
package t3b.ms.gateway;

import java.util.*;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.*;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.reactive.server.*;

import com.nimbusds.jose.*;
import com.nimbusds.jose.crypto.MACSigner;

import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServer;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "eureka.client.enabled=false")
class MsGaewayApplicationTests {

	/**
	 * The echo server raises this on each request it gets, so the number in a reply counts the
	 * calls that got past the gateway.
	 */
	static int hits;

	static {
		String uri = "http://localhost:" + HttpServer.create()
				.handle((request, response) -> response.sendString(Mono.just(++hits + " " + request.uri()).delayElement(java.time.Duration.ofSeconds(2)))).bindNow().port();
		for (String name : List.of("ms-oauth", "ms-rutas", "ms-usuarios")) {
			System.setProperty("spring.cloud.discovery.client.simple.instances." + name + "[0].uri", uri);
		}
	}

	@Autowired
	WebTestClient client;

	@Value("${config.security.oauth.jwt.key}")
	String key;

	/**
	 * The token carries only an authorities claim and no user_name, so only role checks depend on
	 * it.
	 */
	String bearer(String key, String role) throws Exception {
		JWSObject jwt = new JWSObject(new JWSHeader(JWSAlgorithm.HS256),
				new Payload(Map.of("authorities", List.of(role))));
		jwt.sign(new MACSigner(key));
		return "Bearer " + jwt.serialize();
	}

	StatusAssertions get(String path, String... authorization) {
		return client.get().uri(path).header("sistema", "web").header("Authorization", authorization).exchange()
				.expectStatus();
	}

	@Test
	void sistemaHeaderRolesAndTokens() throws Exception {
		// The first token call runs on another thread and waits out the two-second echo delay. The
		// 999 ms sleep makes the header-less call below arrive while that call is still pending.
		var token = java.util.concurrent.CompletableFuture.supplyAsync(() -> get("/oauth/token", "Basic YXBw"));
		Thread.sleep(999);
		client.get().uri("/oauth/token").header("Authorization", "Basic YXBw").exchange().expectStatus().isUnauthorized();
		token.join().isOk().expectHeader().contentType("application/json");
		// 2: the 401 never reached it
		get("/WEBT3BRutas2021/SRVRecibeDataMobile").isOk().expectBody(String.class)
				.isEqualTo("2 /WEBT3BRutas2021/SRVRecibeDataMobile");
		get("/WEBT3BRutas2021/SRVConsultaCamionesxAlmacen/7").isUnauthorized();
		get("/WEBT3BRutas2021/SRVConsultaCamionesxAlmacen/7", bearer(key, "ROLE_USER")).isOk();
		get("/Usuarios/listar", bearer(key, "ROLE_USER")).isForbidden();
		get("/Usuarios/listar", bearer(key, "ROLE_ADMIN")).isOk();
		get("/Usuarios/listar", bearer(key.replace('e', 'x'), "ROLE_ADMIN")).isUnauthorized();
	}

}

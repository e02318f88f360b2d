/*
 * Runs a Eureka server that registers the three service names at its own port and answers for
 * them. It issues tokens with ROLE_ADMIN only to username admin and echoes method and URI for
 * other paths.
 */
package t3b.ms.stubs;

import java.util.*;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.*;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;
import org.springframework.cloud.netflix.eureka.server.event.EurekaRegistryAvailableEvent;
import org.springframework.context.event.EventListener;
import org.springframework.web.bind.annotation.*;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.eureka.registry.PeerAwareInstanceRegistry;
import com.nimbusds.jose.*;
import com.nimbusds.jose.crypto.MACSigner;

/**
 * Stand-in: the real Eureka server with ms-oauth (sign-in, no password check), ms-rutas, ms-usuarios.
 */
@EnableEurekaServer
@RestController
@SpringBootApplication
public class StubsApplication {

	@Autowired
	PeerAwareInstanceRegistry registry;

	public static void main(String[] args) {
		SpringApplication.run(StubsApplication.class, args);
	}

	@EventListener(EurekaRegistryAvailableEvent.class)
	public void register() {
		for (String name : List.of("ms-oauth", "ms-rutas", "ms-usuarios")) {
			// Never renewed: a 23-day lease
			registry.register(InstanceInfo.Builder.newBuilder().setAppName(name).setVIPAddress(name)
					.setHostName("localhost").setIPAddr("127.0.0.1").setPort(8761).build(), 2000000, false);
		}
	}

	@PostMapping("/oauth/token")
	public Map<String, String> token(String username, @Value("${config.security.oauth.jwt.key}") String key)
			throws Exception {
		JWSObject jwt = new JWSObject(new JWSHeader(JWSAlgorithm.HS256), new Payload(Map.of("user_name", username,
				"authorities", List.of(username.equals("admin") ? "ROLE_ADMIN" : "ROLE_USER"))));
		jwt.sign(new MACSigner(key));
		return Map.of("access_token", jwt.serialize());
	}

	@RequestMapping({"/WEBT3BRutas2021/**", "/Usuarios/**"})
	public String echo(HttpServletRequest request) {
		return request.getMethod() + " " + request.getRequestURI();
	}

}

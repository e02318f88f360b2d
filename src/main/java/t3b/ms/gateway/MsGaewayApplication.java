/*
 * Starts the gateway as a Spring Boot application that also registers itself with a Eureka
 * discovery server.
 */
package t3b.ms.gateway;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.eureka.EnableEurekaClient;

@EnableEurekaClient
@SpringBootApplication
public class MsGaewayApplication {

	public static void main(String[] args) {
		SpringApplication.run(MsGaewayApplication.class, args);
	}

}

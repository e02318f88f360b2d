/*
 * Builds the gateway's reactive security chain: ordered path rules leave some routes open, require
 * roles on others and plain authentication everywhere else, with the JWT filter supplying the
 * identity those rules check.
 */
package t3b.ms.gateway.security;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.web.server.SecurityWebFilterChain;

@EnableWebFluxSecurity
public class SpringSecurityConfig {
	
	@Autowired
	private JwtAuthenticationFilter authenticationFilter;
	
	@Bean
	public SecurityWebFilterChain configure(ServerHttpSecurity http) {
		return http.authorizeExchange()
				.pathMatchers("/oauth/**").permitAll()
				.pathMatchers(HttpMethod.GET,"/WEBT3BRutas2021/SRVRecibeDataMobile").permitAll()
				.pathMatchers(HttpMethod.GET,"/WEBT3BRutas2021/SRVConsultaCamionesxAlmacen/**").hasAnyRole("ADMIN","USER")
				.pathMatchers(	"/WEBT3BRutas2021/**"
								,"/Usuarios/**")
				.hasRole("ADMIN")
				.anyExchange().authenticated()
				.and()
					.addFilterAt(authenticationFilter, SecurityWebFiltersOrder.AUTHENTICATION)
					.csrf().disable()
				.build();
	}
	

}

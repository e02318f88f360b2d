package t3b.ms.gateway.setups;

import io.netty.resolver.DefaultAddressResolverGroup;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import reactor.netty.http.client.HttpClient;

@Configuration
public class TempFixConfig {
	
    // HTTP client that resolves host names with the JVM's default resolver
    @Bean
    public HttpClient webClient() {
        // This replaces Reactor Netty's own asynchronous DNS resolver, so outbound lookups follow
        // the JVM's name-resolution settings.
        return HttpClient.create().resolver(DefaultAddressResolverGroup.INSTANCE);
    }
       
}

/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.web.spring.api.security.dsl;

import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;

/** Secures server-to-server calls: HTTP basic authentication, no CSRF protection. */
public class MachineToMachineSecurityDsl extends AbstractHttpConfigurer<MachineToMachineSecurityDsl, HttpSecurity> {

    @Override
    public void init(HttpSecurity http) {
        http.httpBasic(Customizer.withDefaults());
        http.csrf(AbstractHttpConfigurer::disable);
    }
}

/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.web.spring.api.jwt;

import java.util.Collection;

/** Issues JSON web tokens. */
public interface IJwtService {

    /** A token for the principal with these authorities. */
    String getToken(String principal, Collection<String> authorities);
}

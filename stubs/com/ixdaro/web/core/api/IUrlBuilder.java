/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.web.core.api;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Builds URLs. */
public interface IUrlBuilder {

    /** Joins the parts into one path with single slashes and a leading "/", e.g. "/a/b/**". */
    static String url(String base, String suffix) {
        return Stream.of(base, suffix)
                .flatMap(part -> Arrays.stream(part.split("/")))
                .filter(segment -> !segment.isEmpty())
                .collect(Collectors.joining("/", "/", ""));
    }
}

/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.tech.chunks.api.types;

/** The types of the values the engine stores and writes. */
public final class Types {

    /** Any object; the value is this stand-in's own. */
    public static final int TYPE_OBJECT = 0;

    private Types() {
    }
}

/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.tech.core.api.cell;

/** A cell a result value is written into. */
public interface IWritableCell {

    void writeNull();

    void writeInt(int value);

    void writeDouble(double value);

    void writeBoolean(boolean value);

    void write(Object value);
}

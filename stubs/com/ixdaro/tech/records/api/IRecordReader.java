/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.tech.records.api;

/** Reads the values of a record by index. */
public interface IRecordReader {

    Object read(int index);
}

/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.server.json.api.dataexport;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The JSON order of a data export. Its properties are not read yet, so they are ignored. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonDataExportOrder {

    public JsonDataExportOrder() {
    }

    @Override
    public String toString() {
        return "JsonDataExportOrder";
    }
}

/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.server.json.api.dataexport;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * The JSON order of a data export, in its plainest form: the cube, the measures, and the location
 * as level paths ("Level@Hierarchy@Dimension") to members, "*" for every member of the level.
 */
@Data
public class JsonDataExportOrder {

    private String cube;
    private List<String> measures;
    private Map<String, String> location;
}

/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.server.intf.api.dataexport;

import com.ixdaro.activepivot.server.json.api.dataexport.JsonDataExportOrder;

import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/** The service that exports the result of an MDX query. */
public interface IDataExportService {

    StreamingResponseBody streamMdxQuery(JsonDataExportOrder order);
}

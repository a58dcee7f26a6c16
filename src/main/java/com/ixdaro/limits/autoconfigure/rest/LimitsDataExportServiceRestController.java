/*
 * Exposes an HTTP POST endpoint that runs a JSON data export order through the export service and
 * returns the whole result as one string. The user context is set on the propagator first. The
 * streamed export is then written in full into an in-memory buffer before the response is
 * returned, so the complete result is held in memory at once.
 */
package com.ixdaro.limits.autoconfigure.rest;

import static com.ixdaro.limits.core.shared.constants.LimitsRestServiceConstants.ATOTI_LIMITS_REST_SERVICES_PREFIX;

import com.ixdaro.activepivot.core.intf.internal.security.IContextValuePropagator;
import com.ixdaro.activepivot.server.intf.api.dataexport.IDataExportService;
import com.ixdaro.activepivot.server.json.api.dataexport.JsonDataExportOrder;

import java.io.ByteArrayOutputStream;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Rest controller to communicate with the underlying {@link IDataExportService}.
 */
@Slf4j
@RestController
@RequestMapping(ATOTI_LIMITS_REST_SERVICES_PREFIX + "/dataexport")
@FieldDefaults(level = AccessLevel.PROTECTED, makeFinal = true)
@RequiredArgsConstructor
public class LimitsDataExportServiceRestController {

  IDataExportService dataExportService;
  IContextValuePropagator contextValuePropagator;

  /**
   * Lets the checked IOException that writeTo may throw propagate without a throws clause. Only
   * RuntimeException is caught below, so such checked failures skip the debug log.
   */
  @SneakyThrows
  @PostMapping(value = "/download", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
  public String mdxDownload(@RequestBody final JsonDataExportOrder dataExportOrder) {
    try {
      this.contextValuePropagator.setUserContext();
      final StreamingResponseBody streamingResponseBody =
          this.dataExportService.streamMdxQuery(dataExportOrder);
      final ByteArrayOutputStream output = new ByteArrayOutputStream();
      streamingResponseBody.writeTo(output);
      // The no-argument toString decodes the buffered bytes with the platform default charset.
      return output.toString();
    } catch (RuntimeException e) {
      log.debug("Could not execute dataexport request from limits: " + dataExportOrder, e);
      throw e;
    }
  }
}

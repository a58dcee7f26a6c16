package com.ixdaro.limits.core.shared.exception;

/**
 * The base exception for the limits project wrapping all failures which could occur gracefully.
 *
 */
public class LimitsRuntimeException extends RuntimeException {


  /**
   * Unchecked, so callers never have to declare it.
   */
  public LimitsRuntimeException() {

  }

  public LimitsRuntimeException(Throwable cause) {

    super(cause);
  }

  public LimitsRuntimeException(String message) {

    super(message);
  }

  public LimitsRuntimeException(String message, Throwable cause) {

    super(message, cause);
  }
}

package com.valmeren.exception;

/**
 * This is the base class for all unchecked bus related exceptions.
 */
public class BusRuntimeException extends RuntimeException
{
  /**
   * Each constructor passes its arguments unchanged to RuntimeException.
   */
  public BusRuntimeException(String s) { super(s); };
  public BusRuntimeException(Throwable t) { super(t); };
  public BusRuntimeException(String s, Throwable t) { super(s, t); };
}

package com.valmeren.exception;

/**
 * This is the base class for all bus related exceptions.
 *
 */

public class BusException extends Exception
{
  /**
   * Each constructor passes its argument straight to Exception.
   */
  public BusException() { super(); };
  public BusException(String s) { super(s); };
  public BusException(Exception e) { super(e); };

}

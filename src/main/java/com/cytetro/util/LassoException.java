package com.cytetro.util;

import java.lang.reflect.InvocationTargetException;

/**
 * The error that the tag modules throw; its message is what the page shows.
 */
public class LassoException extends Exception {

  /**
   * @param code the Lasso error code
   * @param message what went wrong
   */
  public LassoException(int code, String message) {
    super(message);
  }

  public LassoException(String message) {
    super(message);
  }

  /**
   * Wraps a Java error; the message is what the cause (for a reflective call,
   * the exception the called method threw) said.
   */
  public LassoException(Exception cause) {
    super(describe(cause instanceof InvocationTargetException ?
        ((InvocationTargetException) cause).getTargetException() :
          cause), cause);
  }

  private static String describe(Throwable t) {
    return t.getMessage() != null ? t.getMessage() : t.toString();
  }

}

/*
 * Stand-in for the Lasso server's Java API (package com.cytetro.lassopro),
 * which no registry serves: an integer that a call hands back.
 */
package com.cytetro.lassopro;

public class IntValue extends Number {

  long value;

  public int intValue() {
    return (int) value;
  }

  public long longValue() {
    return value;
  }

  public float floatValue() {
    return value;
  }

  public double doubleValue() {
    return value;
  }
}

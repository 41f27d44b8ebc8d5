/*
 * Stand-in for the Lasso server's Java API (package com.cytetro.lassopro),
 * which no registry serves: a decimal that a call hands back.
 */
package com.cytetro.lassopro;

public class FloatValue extends Number {

  double value;

  public int intValue() {
    return (int) value;
  }

  public long longValue() {
    return (long) value;
  }

  public float floatValue() {
    return (float) value;
  }

  public double doubleValue() {
    return value;
  }
}

/*
 * Stand-in for the Lasso server's Java API (package com.cytetro.lassopro),
 * which no registry serves: a parameter's, input column's or value's text.
 */
package com.cytetro.lassopro;

public class LassoValue {

  String name = "";
  String data = "";

  /** A parameter's or column's name; an unnamed parameter's or a value's text. */
  public String name() {
    return name;
  }

  /** A parameter's or column's value. */
  public String data() {
    return data;
  }

  void set(String name, String data) {
    this.name = name;
    this.data = data;
  }
}

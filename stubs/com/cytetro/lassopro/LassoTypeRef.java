/*
 * Stand-in for the Lasso server's Java API (package com.cytetro.lassopro),
 * which no registry serves: a reference to one Lasso value, held in memory.
 */
package com.cytetro.lassopro;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LassoTypeRef {

  /** the Lasso type's name ("string", "array", a custom type's); null: never allocated */
  String type;
  /**
   * Boolean, Long (integer), Double (decimal), String, byte[], Date, the
   * elements of an array or the pairs of a map (LassoTypeRef[]), a pair's two
   * refs, a tag's class and method (String[]) or a custom type's members (Map)
   */
  Object value;
  /** a custom type's Java object */
  Object javaObject;

  public boolean isNull() {
    return type == null || type.equals("null");
  }

  /**
   * What came back, as Java: an array as a List of its elements' values,
   * a custom type as the names of its members.
   */
  public Object value() {
    if (value instanceof Map) {
      return ((Map) value).keySet();
    }
    if ("array".equals(type)) {
      LassoTypeRef[] elements = (LassoTypeRef[]) value;
      List list = new ArrayList();
      for (int i=0; i < elements.length; i++) {
        list.add(elements[i].value());
      }
      return list;
    }
    return value;
  }

  int set(String type, Object value) {
    this.type = type;
    this.value = value;
    javaObject = null;
    return 0;
  }

  int set(LassoTypeRef ref) {
    set(ref.type, ref.value);
    javaObject = ref.javaObject;
    return 0;
  }

  LassoTypeRef copy() {
    LassoTypeRef ref = new LassoTypeRef();
    ref.set(this);
    return ref;
  }
}

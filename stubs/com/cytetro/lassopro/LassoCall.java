/*
 * Stand-in for the Lasso server's Java API (package com.cytetro.lassopro),
 * which no registry serves: one run of a tag, with its parameters, the page's
 * input and output, and the server's values, held in memory.
 */
package com.cytetro.lassopro;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LassoCall {

  /** the number at the start of a string, as Lasso reads "5" or "1.5 kg" */
  private final static Pattern NUMBER =
      Pattern.compile("\\s*([-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?)");

  private final LassoServer server;
  private final String tagName;
  private final LassoTypeRef[] params;
  private LassoTypeRef result;
  private String message = "";
  int error;

  /**
   * A call of the tag tagName. Parameters are Java values: null, Boolean,
   * an integer or decimal Number, String, byte[], Date, Object[] (array),
   * Map.Entry (pair; with a "-name" key, a keyword parameter), Map (map).
   */
  public LassoCall(LassoServer server, String tagName, Object[] params) {
    this.server = server;
    this.tagName = tagName;
    this.params = new LassoTypeRef[params.length];
    for (int i=0; i < params.length; i++) {
      this.params[i] = alloc(params[i]);
    }
  }

  /** The value the tag returned, or null. */
  public LassoTypeRef result() {
    return result;
  }

  public String message() {
    return message;
  }

  /** What the tag's method returned: non-zero is an error. */
  public int error() {
    return error;
  }

  private static LassoTypeRef alloc(Object o) {
    LassoTypeRef ref = new LassoTypeRef();
    if (o == null) {
      ref.set("null", null);
    }
    else if (o instanceof Boolean) {
      ref.set("boolean", o);
    }
    else if (o instanceof Float || o instanceof Double) {
      ref.set("decimal", new Double(((Number) o).doubleValue()));
    }
    else if (o instanceof Number) {
      ref.set("integer", new Long(((Number) o).longValue()));
    }
    else if (o instanceof String) {
      ref.set("string", o);
    }
    else if (o instanceof byte[]) {
      ref.set("bytes", o);
    }
    else if (o instanceof Date) {
      ref.set("date", o);
    }
    else if (o instanceof Object[]) {
      Object[] a = (Object[]) o;
      LassoTypeRef[] elements = new LassoTypeRef[a.length];
      for (int i=0; i < a.length; i++) {
        elements[i] = alloc(a[i]);
      }
      ref.set("array", elements);
    }
    else if (o instanceof Map.Entry) {
      Map.Entry e = (Map.Entry) o;
      ref.set("pair", new LassoTypeRef[] {alloc(e.getKey()), alloc(e.getValue())});
    }
    else if (o instanceof Map) {
      Map m = (Map) o;
      LassoTypeRef[] pairs = new LassoTypeRef[m.size()];
      Iterator it = m.entrySet().iterator();
      for (int i=0; it.hasNext(); i++) {
        pairs[i] = alloc(it.next());
      }
      ref.set("map", pairs);
    }
    else {
      throw new IllegalArgumentException("no Lasso type for " + o.getClass());
    }
    return ref;
  }

  private static String string(LassoTypeRef ref) {
    if (ref.isNull()) {
      return "";
    }
    if (ref.value instanceof byte[]) {
      return new String((byte[]) ref.value);
    }
    if (ref.value instanceof Map) {
      return ref.type;
    }
    return String.valueOf(ref.value);
  }

  private static BigDecimal number(LassoTypeRef ref) {
    if (ref.value instanceof Boolean) {
      return ((Boolean) ref.value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
    }
    if (ref.value instanceof Number) {
      return new BigDecimal(ref.value.toString());
    }
    Matcher m = NUMBER.matcher(string(ref));
    return m.lookingAt() ? new BigDecimal(m.group(1)) : BigDecimal.ZERO;
  }

  /* the call's parameters */

  public void getTagName(LassoValue v) {
    v.set(tagName, tagName);
  }

  public void getTagParamCount(IntValue cnt) {
    cnt.value = params.length;
  }

  /** An unnamed parameter's text in name and data; a keyword's name and value. */
  public int getTagParam(int i, LassoValue v) {
    if (i < 0 || i >= params.length) {
      return -1;
    }
    if (params[i].type.equals("pair")) {
      LassoTypeRef[] pair = (LassoTypeRef[]) params[i].value;
      v.set(string(pair[0]), string(pair[1]));
    }
    else {
      v.set(string(params[i]), string(params[i]));
    }
    return 0;
  }

  public int getTagParam2(int i, LassoTypeRef ref) {
    if (i < 0 || i >= params.length) {
      return -1;
    }
    return ref.set(params[i]);
  }

  /** The keyword parameter of that name, in any case. */
  public int findTagParam(String name, LassoValue v) {
    for (int i=0; i < params.length; i++) {
      if (params[i].type.equals("pair")) {
        getTagParam(i, v);
        if (v.name().equalsIgnoreCase(name)) {
          return 0;
        }
      }
    }
    return -1;
  }

  /* the page's input (form) columns */

  public void getInputColumnCount(IntValue cnt) {
    cnt.value = server.input.size();
  }

  public int getInputColumn(int i, LassoValue v) {
    if (i < 0 || i >= server.input.size()) {
      return -1;
    }
    String[] column = (String[]) server.input.get(i);
    v.set(column[0], column[1]);
    return 0;
  }

  /** The first input column of that name, in any case. */
  public int findInputColumn(String name, LassoValue v) {
    for (int i=0; i < server.input.size(); i++) {
      String[] column = (String[]) server.input.get(i);
      if (column[0].equalsIgnoreCase(name)) {
        v.set(column[0], column[1]);
        return 0;
      }
    }
    return -1;
  }

  /* the call's results */

  /** A null ref returns no value. */
  public int returnTagValue(LassoTypeRef ref) {
    result = (ref == null) ? null : ref.copy();
    return 0;
  }

  public int outputTagData(String text) {
    server.output.append(text);
    return 0;
  }

  public void setResultMessage(String text) {
    message = text;
  }

  /* values */

  public int typeAllocNull(LassoTypeRef ref) {
    return ref.set("null", null);
  }

  public int typeAllocBoolean(LassoTypeRef ref, boolean b) {
    return ref.set("boolean", Boolean.valueOf(b));
  }

  public int typeAllocInteger(LassoTypeRef ref, long l) {
    return ref.set("integer", new Long(l));
  }

  public int typeAllocDecimal(LassoTypeRef ref, double d) {
    return ref.set("decimal", new Double(d));
  }

  public int typeAllocString(LassoTypeRef ref, String s) {
    return ref.set("string", s);
  }

  public int typeAllocArray(LassoTypeRef ref, LassoTypeRef[] elements) {
    LassoTypeRef[] copies = new LassoTypeRef[elements.length];
    for (int i=0; i < elements.length; i++) {
      copies[i] = elements[i].copy();
    }
    return ref.set("array", copies);
  }

  public void typeGetName(LassoTypeRef ref, LassoValue v) {
    String name = ref.isNull() ? "null" : ref.type;
    v.set(name, name);
  }

  /** The value as a string, in name (and data). */
  public int typeGetString(LassoTypeRef ref, LassoValue v) {
    v.set(string(ref), string(ref));
    return 0;
  }

  public int typeGetInteger(LassoTypeRef ref, IntValue v) {
    v.value = number(ref).longValue();
    return 0;
  }

  public int typeGetDecimal(LassoTypeRef ref, FloatValue v) {
    v.value = number(ref).doubleValue();
    return 0;
  }

  public byte[] typeGetBytes(LassoTypeRef ref) {
    return (ref.value instanceof byte[]) ? (byte[]) ref.value : string(ref).getBytes();
  }

  public int arrayGetSize(LassoTypeRef ref, IntValue size) {
    size.value = ((LassoTypeRef[]) ref.value).length;
    return 0;
  }

  public int arrayGetElement(LassoTypeRef ref, int i, LassoTypeRef element) {
    LassoTypeRef[] elements = (LassoTypeRef[]) ref.value;
    if (i < 0 || i >= elements.length) {
      return -1;
    }
    return element.set(elements[i]);
  }

  public int mapGetSize(LassoTypeRef ref, IntValue size) {
    return arrayGetSize(ref, size);
  }

  /** The i-th pair of a map. */
  public int mapGetElement(LassoTypeRef ref, int i, LassoTypeRef pair) {
    return arrayGetElement(ref, i, pair);
  }

  public int pairGetFirst(LassoTypeRef pair, LassoTypeRef first) {
    return arrayGetElement(pair, 0, first);
  }

  public int pairGetSecond(LassoTypeRef pair, LassoTypeRef second) {
    return arrayGetElement(pair, 1, second);
  }

  /* custom types and tags */

  public int typeAllocCustom(LassoTypeRef ref, String name) {
    return ref.set(name, new LinkedHashMap());
  }

  /** A Java tag: <code>int methodName(LassoCall, int)</code> of className. */
  public int typeAllocTag(LassoTypeRef ref, String className, String methodName) {
    return ref.set("tag", new String[] {className, methodName});
  }

  public int typeAddMember(LassoTypeRef type, String name, LassoTypeRef member) {
    if (!(type.value instanceof Map)) {
      return -1;
    }
    ((Map) type.value).put(name.toLowerCase(), member.copy());
    return 0;
  }

  public int typeSetCustomJavaObject(LassoTypeRef type, Object obj) {
    type.javaObject = obj;
    return 0;
  }

  /** A custom type's member; a date has the built-in member onconvert. */
  public int typeGetMember(LassoTypeRef type, String name, LassoTypeRef member) {
    if ("date".equals(type.type) && name.equalsIgnoreCase("onconvert")) {
      return typeAllocTag(member, null, "onconvert");
    }
    Object found = (type.value instanceof Map) ?
        ((Map) type.value).get(name.toLowerCase()) : null;
    if (found == null) {
      return -1;
    }
    return member.set((LassoTypeRef) found);
  }

  /**
   * Runs a built-in member tag on self: a date's onconvert, to the type
   * named by param ("integer": its seconds since 1970; else its string).
   */
  public int typeRunTag(LassoTypeRef tag, String name, LassoTypeRef param,
      LassoTypeRef result, LassoTypeRef self) {
    if (!"date".equals(self.type) || !name.equalsIgnoreCase("onconvert")) {
      return -1;
    }
    if (string(param).equalsIgnoreCase("integer")) {
      return typeAllocInteger(result, ((Date) self.value).getTime() / 1000);
    }
    return typeAllocString(result, string(self));
  }
}

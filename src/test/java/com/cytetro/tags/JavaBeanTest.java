/*
 * Each test drives the java_bean module through an in-memory Lasso server. A fresh server loads a
 * new JavaBean module before every test. The test creates a bean through the java_bean tag, then
 * calls its members and checks results, error codes, messages and what was written to the page.
 * The small helpers bean, run, value and show wrap the server's runTag and runMember. Sample, with
 * its SampleBeanInfo and UnitEditor, gives the module int, boolean, int[], enum, read-only and
 * Date properties to convert to and from.
 */
package com.cytetro.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cytetro.lassopro.LassoCall;
import com.cytetro.lassopro.LassoServer;
import com.cytetro.lassopro.LassoTypeRef;
import com.cytetro.lassopro.LassoValue;
import com.cytetro.util.LassoException;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditorSupport;
import java.beans.SimpleBeanInfo;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/** Each use of the module through the Lasso host: the registered tag, then the type's members. */
public class JavaBeanTest {

  private static final String SAMPLE = Sample.class.getName();

  private LassoServer server;

  @Before
  public void load() {
    // A new server per test keeps each test's input columns and page output separate from the
    // others.
    server = new LassoServer();
    server.load(new JavaBean());
  }

  private LassoTypeRef bean(Object... params) throws Exception {
    return server.runTag("java_bean", params).result();
  }

  private LassoCall run(LassoTypeRef bean, String member, Object... params) throws Exception {
    return server.runMember(bean, member, params);
  }

  private Object value(LassoTypeRef bean, String member, Object... params) throws Exception {
    LassoCall call = run(bean, member, params);
    // Passing the call's message as the failure text makes a failed assertion show the module's
    // own error rather than just a non-zero code.
    assertEquals(call.message(), 0, call.error());
    return call.result() == null ? null : call.result().value();
  }

  /** what [$bean] puts on the page */
  private String show(LassoTypeRef bean) throws Exception {
    // Recording the output length first lets show return only what this onconvert appended, even
    // after earlier calls have already written to the page.
    int from = server.output().length();
    run(bean, "onconvert");
    return server.output().substring(from);
  }

  /**
   * A Map.Entry becomes a Lasso pair; a key starting with "-" makes it a keyword parameter such as
   * -value, -param or -type.
   */
  private static Map.Entry keyword(String name, Object value) {
    return new AbstractMap.SimpleEntry(name, value);
  }

  @Test
  public void loadsTheModuleAndCreatesABean() throws Exception {
    LassoTypeRef list = bean("java.util.ArrayList");
    LassoValue name = new LassoValue();
    new LassoCall(server, "type", new Object[0]).typeGetName(list, name);
    assertEquals("java_bean", name.name());
    // The member names are compared as sets, so their order in the custom type does not matter.
    assertEquals(new HashSet(Arrays.asList("getproperty", "setproperty", "beanproperties",
        "beanmethods", "onconvert", "onserialize", "oncreate", "ondestroy", "onunserialize",
        "_unknowntag")), new HashSet((java.util.Set) list.value()));
    // Integers come back as Long, which is why the size of an empty list is 0L. The -type keyword
    // still lets methods be called on the bean.
    assertEquals(0L, value(bean("java.util.ArrayList", keyword("-type", "java.util.List")), "size"));
  }

  @Test
  public void createRejectsAMissingOrEmptyClassName() throws Exception {
    LassoCall none = server.runTag("java_bean", new Object[0]);
    assertNull(none.result());
    assertEquals(1, none.error());
    // A missing or empty class name gives error 1, while a class that cannot be loaded gives -1
    // with the loader's message.
    assertTrue(none.message().startsWith("[java_bean] tag requires at least one parameter"));
    LassoCall empty = server.runTag("java_bean", new Object[] {""});
    assertEquals(1, empty.error());
    assertEquals("Java class name cannot be an empty string.", empty.message());
    assertNull(empty.result());
    LassoCall missing = server.runTag("java_bean", new Object[] {"no.Such"});
    assertEquals(-1, missing.error());
    assertEquals("Could not create Java bean: java.lang.ClassNotFoundException: no/Such", missing.message());
  }

  @Test
  public void readsPropertiesAsLassoValues() throws Exception {
    LassoTypeRef list = bean("java.util.ArrayList");
    assertEquals(Boolean.TRUE, value(list, "getproperty", "empty"));
    LassoTypeRef sample = bean(SAMPLE);
    run(sample, "setproperty", "count", "5");
    // The value "5" is converted to int by setCount, then read back as a Lasso integer, so it
    // arrives as the Long 5.
    assertEquals(5L, value(sample, "getproperty", "count"));
    assertEquals(2.5, value(sample, "getproperty", "ratio"));
    assertEquals("count=5", value(sample, "getproperty", "label"));
    // getSince returns the Date 1234567890000 ms. The test expects 1234567890.0, that is,
    // 1234567890000 / 1000 = 1234567890 seconds, as a decimal.
    assertEquals(1234567890.0, value(sample, "getproperty", "since"));
    run(sample, "setproperty", "unit", "HOURS");
    // unit has UnitEditor in SampleBeanInfo, so "HOURS" is set through that editor and read back
    // as the enum's name.
    assertEquals("HOURS", value(sample, "getproperty", "unit"));
  }

  @Test
  public void getPropertyChecksItsParameter() throws Exception {
    LassoTypeRef list = bean("java.util.ArrayList");
    assertEquals(1, run(list, "getproperty").error());
    assertEquals(1, run(list, "getproperty", "").error());
    LassoCall unknown = run(list, "getproperty", "nosuch");
    assertNull(unknown.result());
    assertEquals(-1, unknown.error());
    assertEquals("lasso.error.beans.noproperty(property:nosuch, bean:java.util.ArrayList)",
        unknown.message());
  }

  @Test
  public void setsPropertiesFromAValueConvertedToTheSetterType() throws Exception {
    LassoTypeRef sample = bean(SAMPLE);
    run(sample, "setproperty", "count", "5");
    // A -value keyword supplies the value. "on" counts as true, like "true" in any case.
    run(sample, "setproperty", "active", keyword("-value", "on"));
    // tag is not among SampleBeanInfo's properties, and only addTag changes tags, so the test
    // expects setproperty to reach addTag, which appends "red;".
    run(sample, "setproperty", "tag", "red");
    run(sample, "setproperty", "unit", "MINUTES");
    assertEquals("count=5 active=true scores=[] unit=MINUTES tags=red;", show(sample));
    LassoCall bad = run(sample, "setproperty", "count", "abc");
    assertEquals(-1, bad.error());
    // The expected message is NumberFormatException's text for parsing "abc" as an int. The call
    // fails with -1 and count stays 5.
    assertEquals("For input string: \"abc\"", bad.message());
  }

  @Test
  public void setsMapsThroughTheirGenericSetter() throws Exception {
    LassoTypeRef props = bean("java.util.Properties");
    // Properties and HashMap have no such bean properties; the test expects setproperty to store
    // the name and value as a map entry.
    run(props, "setproperty", "color", "red");
    assertEquals("red", value(props, "get", "color"));
    LassoTypeRef map = bean("java.util.HashMap");
    run(map, "setproperty", "size", "big");
    assertEquals("{size=big}", show(map));
  }

  @Test
  public void setsPropertiesFromThePageInput() throws Exception {
    server.addInputColumn("count", "9");
    server.addInputColumn("unit", "seconds");
    server.addInputColumn("field", "4");
    server.addInputColumn("marks", "1");
    server.addInputColumn("marks", "2");
    LassoTypeRef sample = bean(SAMPLE);
    // With only a property name, the value comes from the input column of that name. "seconds" is
    // lower case but is parsed by UnitEditor.
    run(sample, "setproperty", "count");
    run(sample, "setproperty", "unit");
    assertEquals("count=9 active=false scores=[] unit=SECONDS tags=", show(sample));
    run(sample, "setproperty", "count", keyword("-param", "field"));
    // The column marks appears twice, so scores receives both values as the int array [1, 2].
    run(sample, "setproperty", "scores", keyword("-param", "marks"));
    // A -param naming no input column changes nothing: count stays 4.
    run(sample, "setproperty", "count", keyword("-param", "nosuch"));
    assertEquals("count=4 active=false scores=[1, 2] unit=SECONDS tags=", show(sample));
  }

  @Test
  public void setsEveryPropertyThatHasAnInputColumn() throws Exception {
    server.addInputColumn("count", "3");
    server.addInputColumn("active", "on");
    server.addInputColumn("scores", "7");
    server.addInputColumn("scores", "8");
    server.addInputColumn("other", "x");
    server.addInputColumn("unit", "");
    LassoTypeRef sample = bean(SAMPLE);
    // "*" sets each property that has a column of its name. "other" matches no property and is
    // skipped. The empty unit column leaves unit null, and none of this is an error.
    assertEquals(0, run(sample, "setproperty", "*").error());
    assertEquals("count=3 active=true scores=[7, 8] unit=null tags=", show(sample));
  }

  @Test
  public void setPropertyChecksItsParametersAndTheProperty() throws Exception {
    server.addInputColumn("nosuch", "1");
    LassoTypeRef sample = bean(SAMPLE);
    assertEquals(1, run(sample, "setproperty").error());
    assertEquals(1, run(sample, "setproperty", "").error());
    // Here the value comes from an input column, yet the property still does not exist; the
    // message names the property and the bean's class.
    LassoCall fromInput = run(sample, "setproperty", "nosuch");
    assertEquals(-1, fromInput.error());
    assertEquals("lasso.error.beans.noproperty(property:nosuch, bean:" + SAMPLE + ")",
        fromInput.message());
    LassoCall fromValue = run(sample, "setproperty", "nosuch", "1");
    assertEquals(-1, fromValue.error());
    // When a value is given, an unknown name fails with a different message, built from the
    // class's toString.
    assertEquals("can't set property nosuch on " + Sample.class, fromValue.message());
    run(sample, "ondestroy");
    LassoCall noBean = run(sample, "setproperty", "count", "1");
    assertEquals(1, noBean.error());
    // After ondestroy the bean is gone, so setproperty returns 1 rather than -1.
    assertEquals("Bean instance is null", noBean.message());
  }

  @Test
  public void listsPropertiesAndMethods() throws Exception {
    LassoTypeRef list = bean("java.util.ArrayList");
    // ArrayList's BeanInfo yields exactly one property, empty, from isEmpty.
    assertEquals(Collections.singletonList("empty"), value(list, "beanproperties"));
    java.util.List methods = (java.util.List) value(list, "beanmethods");
    assertTrue(methods.contains("add") && methods.contains("size"));
    run(list, "ondestroy");
    // Listing members of a destroyed bean gives -9996, a code distinct from the 1 and -1 used
    // elsewhere.
    assertEquals(-9996, run(list, "beanproperties").error());
    assertEquals(-9996, run(list, "beanmethods").error());
  }

  @Test
  public void callsAnyMethodWithConvertedArguments() throws Exception {
    LassoTypeRef list = bean("java.util.ArrayList");
    assertEquals(Boolean.TRUE, value(list, "add", "a"));
    value(list, "ADD", new Date(1234567890000L));
    assertEquals(2L, value(list, "size"));
    assertEquals("a", value(list, "get", 0));
    assertEquals(1234567890.0, value(list, "get", 1));
    assertEquals(Arrays.asList("a", 1234567890.0), value(list, "toArray"));
    LassoTypeRef text = bean("java.lang.String");
    // A Lasso array converts to the Object[] that format's varargs parameter takes: "a", 2 and 1.5
    // fill the three %s.
    assertEquals("a|2|1.5", value(text, "format", "%s|%s|%s", new Object[] {"a", 2, 1.5}));
    LassoTypeRef map = bean("java.util.HashMap");
    // A Lasso map converts to a java.util.Map; its value 1 comes back as the Lasso integer 1L.
    value(map, "putAll", Collections.singletonMap("k", 1));
    assertEquals(1L, value(map, "get", "k"));
    LassoTypeRef bytes = bean("java.io.ByteArrayOutputStream");
    // A bytes parameter reaches write(byte[]), and onconvert shows the stream's contents.
    value(bytes, "write", "hi".getBytes());
    assertEquals("hi", show(bytes));
  }

  @Test
  public void picksTheOverloadThatFitsTheArguments() throws Exception {
    LassoTypeRef list = bean("java.util.ArrayList");
    value(list, "add", "a");
    value(list, "add", "b");
    // A null argument fits only the Object parameter, so remove(Object) runs and returns false
    // because the list holds no null.
    assertEquals(Boolean.FALSE, value(list, "remove", new Object[] {null}));
    assertEquals(Boolean.TRUE, value(list, "remove", "b"));
    // An integer argument selects remove(int), which removes and returns the element at index 0.
    assertEquals("a", value(list, "remove", 0));
    LassoTypeRef text = bean("java.lang.String");
    assertEquals("5", value(text, "valueOf", 5));
    assertEquals("0.1", value(text, "valueOf", 0.1));
    assertEquals("x", value(text, "valueOf", "x"));
    LassoTypeRef buffer = bean("java.lang.StringBuffer");
    value(buffer, "append", 5);
    value(buffer, "append", "x");
    assertEquals("5x", show(buffer));
  }

  @Test
  public void callReportsAMissingMethodOrItsError() throws Exception {
    LassoTypeRef list = bean("java.util.ArrayList");
    assertEquals("No valid methods found", run(list, "nosuch").message());
    // A wrong argument count, like an unknown name or an argument set that no overload accepts,
    // gives the same message.
    assertEquals("No valid methods found", run(list, "size", 1).message());
    assertEquals("No valid methods found", run(bean("java.lang.StringBuffer"), "insert", "a", "b").message());
    LassoCall mismatch = run(list, "get", "x");
    assertEquals(-1, mismatch.error());
    // "x" does not fit get(int), so reflection's IllegalArgumentException is reported with the
    // prefix.
    assertEquals("Error invoking Java method: java.lang.IllegalArgumentException: argument type mismatch",
        mismatch.message());
    LassoCall thrown = run(list, "get", 5);
    assertEquals(-1, thrown.error());
    // An exception thrown by the called method itself is reported with its class and message.
    assertEquals("Error invoking Java method: java.lang.IndexOutOfBoundsException: "
        + "Index 5 out of bounds for length 0", thrown.message());
  }

  @Test
  public void showsAndSerializesTheBean() throws Exception {
    LassoTypeRef list = bean("java.util.ArrayList");
    value(list, "add", "a");
    assertEquals("[a]", show(list));
    run(list, "onserialize");
    // onserialize writes a customType fragment holding the class name, the page scope and the
    // bean's toString as the reference.
    assertTrue(server.output().endsWith("<customType><typeName>java_bean</typeName>"
        + "<member key=\"class\">java.util.ArrayList</member><member key=\"scope\">page</member>"
        + "<member key=\"reference\">[a]</member></customType>"));
  }

  @Test
  public void runsTheTypeLifecycle() throws Exception {
    LassoTypeRef list = bean("java.util.ArrayList");
    assertEquals(0, run(list, "oncreate").error());
    LassoCall noXml = run(list, "onunserialize");
    assertEquals(1, noXml.error());
    // onunserialize without an XML parameter fails with 1, and the message mentions a fragment.
    assertTrue(noXml.message().contains("fragment"));
    assertEquals(0, run(list, "onunserialize", "<customType/>").error());
    assertEquals(0, run(list, "ondestroy").error());
    // After ondestroy, onconvert prints the type name with (null) instead of the bean.
    assertEquals("java_bean: (null)", show(list));
    assertEquals("Bean instance is null", run(list, "size").message());
  }

  @Test
  public void servesJavaCallers() throws Exception {
    Sample sample = new Sample();
    // The static helpers work on plain Java objects. handleGetProperty returns the Integer 4, not
    // a Long as the Lasso path does.
    JavaBean.handleSetProperty(sample, "count", new Integer(4));
    assertEquals(4, JavaBean.handleGetProperty(sample, "count"));
    assertEquals("getCount", JavaBean.getReadMethod(Sample.class, "count").getName());
    assertEquals("setCount", JavaBean.getWriteMethod(Sample.class, "count").getName());
    JavaBean.setBeanProperty(sample, "active", "true",
        java.beans.Introspector.getBeanInfo(Sample.class), true);
    server.addInputColumn("count", "6");
    LassoCall lasso = new LassoCall(server, "test", new Object[] {"42", null, "hours"});
    // introspect sets properties from the input columns, so count becomes 6 from the column while
    // active keeps the true just set.
    JavaBean.introspect(sample, lasso);
    JavaBean.introspecthelper(sample, "unit", "days", lasso, "unit", false);
    assertEquals("count=6 active=true scores=[] unit=DAYS tags=", sample.toString());
    LassoTypeRef v = new LassoTypeRef();
    lasso.getTagParam2(0, v);
    // getTagParam2 copies parameter i into v before each convert. The string "42" becomes the int
    // 42.
    assertEquals(42, JavaBean.convert("count", lasso, v, int.class, null));
    lasso.getTagParam2(2, v);
    assertEquals(TimeUnit.HOURS, JavaBean.convert("unit", lasso, v, TimeUnit.class, UnitEditor.class));
    lasso.getTagParam2(1, v);
    // The Lasso null parameter converts to false for a boolean property.
    assertEquals(Boolean.FALSE, JavaBean.convert("active", lasso, v, boolean.class, null));
    try {
      JavaBean.handleGetProperty(sample, "nosuch");
      fail();
    }
    catch (LassoException e) {
      assertEquals("lasso.error.beans.noproperty(property:nosuch, bean:" + SAMPLE + ")", e.getMessage());
    }
  }

  /* a bean with the property types the rules convert to */

  public static class Sample {
    private int count;
    private boolean active;
    /**
     * An empty array rather than null lets toString print [] before any scores are set.
     */
    private int[] scores = {};
    private TimeUnit unit;
    private String tags = "";

    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public int[] getScores() { return scores; }
    public void setScores(int[] scores) { this.scores = scores; }
    public TimeUnit getUnit() { return unit; }
    public void setUnit(TimeUnit unit) { this.unit = unit; }
    /**
     * The name starts with add, not set, so addTag is not a bean write method; each call appends
     * the tag and a semicolon.
     */
    public void addTag(String tag) { tags += tag + ";"; }
    /**
     * ratio, label and since have no setters; they exist to test reading decimals, strings and
     * dates.
     */
    public double getRatio() { return 2.5; }
    public String getLabel() { return "count=" + count; }
    public Date getSince() { return new Date(1234567890000L); }

    /**
     * The show assertions compare against this exact format, so changing it changes those tests.
     */
    public String toString() {
      return "count=" + count + " active=" + active + " scores=" + Arrays.toString(scores) +
          " unit=" + unit + " tags=" + tags;
    }
  }

  /** gives the unit property an editor that reads any case */
  public static class SampleBeanInfo extends SimpleBeanInfo {
    /**
     * Introspector finds this class by the bean's name plus "BeanInfo", and uses these descriptors
     * instead of its own search.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
      try {
        PropertyDescriptor unit = new PropertyDescriptor("unit", Sample.class);
        unit.setPropertyEditorClass(UnitEditor.class);
        return new PropertyDescriptor[] {
            new PropertyDescriptor("count", Sample.class),
            new PropertyDescriptor("active", Sample.class),
            new PropertyDescriptor("scores", Sample.class),
            new PropertyDescriptor("ratio", Sample.class, "getRatio", null),
            new PropertyDescriptor("label", Sample.class, "getLabel", null),
            new PropertyDescriptor("since", Sample.class, "getSince", null),
            unit };
      }
      catch (IntrospectionException e) {
        // getPropertyDescriptors cannot throw checked exceptions, so a bad descriptor fails as an
        // unchecked error.
        throw new IllegalStateException(e);
      }
    }
  }

  public static class UnitEditor extends PropertyEditorSupport {
    public void setAsText(String text) {
      // Upper-casing lets "seconds", "days" and "hours" match the enum names. Any other text makes
      // TimeUnit.valueOf throw IllegalArgumentException.
      setValue(TimeUnit.valueOf(text.toUpperCase()));
    }
  }
}

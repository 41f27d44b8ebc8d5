/*
 * Exposes Java beans to Lasso pages as a custom type named java_bean. jb_useBean builds a bean
 * from a class name given as a tag parameter and stores it in the bean field. It then returns a
 * custom type whose member tags are bound back to this class's jb_ methods. Values cross between
 * the two sides through overloaded convert methods. Java objects become Lasso nulls, booleans,
 * integers, decimals, strings or arrays, and Lasso values become boxed numbers, strings, dates,
 * arrays or maps. Property reads and writes go through java.beans introspection, with string input
 * converted by Introspect helpers. Failures are raised as LassoException, which the tag methods
 * turn into a result message and a nonzero return code.
 */
package com.cytetro.tags;

import com.cytetro.lassopro.FloatValue;
import com.cytetro.lassopro.IntValue;
import com.cytetro.lassopro.LassoCall;
import com.cytetro.lassopro.LassoTagModule;
import com.cytetro.lassopro.LassoTypeRef;
import com.cytetro.lassopro.LassoValue;
import com.cytetro.tags.util.Introspect;
import com.cytetro.util.LassoException;

import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.DefaultPersistenceDelegate;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * The jb_ member methods read and write the bean field, so they only see a bean after jb_useBean
 * has set it on the same instance.
 */
public class JavaBean extends LassoTagModule {

  /* constants */
  
  private final static String TAG_NAME = "java_bean";
  
  /**
   * Returned for a missing or empty tag parameter, and for a null bean in jb_setProperty and
   * jb_callMethod; the other error paths return -1 or -9996.
   */
  private final static int 
      ERR_BAD_PARAM = 1;

  /* member variables */
  
  protected Object bean;
  
  private static boolean _debugging = true;
  /**
   * Filled by the instance overload raiseError(long, Throwable), which unwraps
   * InvocationTargetException first; jb_useBean puts it in its failure message.
   */
  private Throwable lastException = null;

  /**
   * Passed to the set paths in jb_setProperty. When false, a property with no setter raises an
   * error, and setBeanProperty is told the property is required.
   */
  private boolean ignoreMethodNF;
  private boolean useDeepIntrospection = true;

  /**
   * This registers the tag module.
   */
  public void registerLassoModule() {
    // Binds only the java_bean tag itself to jb_useBean; the member tags are bound per object
    // later, in allocLassoType.
    registerTagModule(
        getClass().getName(),
        TAG_NAME,
        "jb_useBean",
        3,
        "Implements [java_bean] custom type");    
  }

  /**
   * Fallback for properties with no bean setter: prefixes "add" and takes the first public
   * one-argument method whose name matches ignoring case. For example, name "item" matches
   * addItem(Foo) or ADDITEM(Foo), whichever getMethods lists first.
   */
  private static java.lang.reflect.Method getAddMethod(Class cl, String name) {
    name = "add" + name;
    java.lang.reflect.Method[] methods = cl.getMethods();
    for (int i=0; i < methods.length; i++) {
      if (Modifier.isPublic(methods[i].getModifiers()) &&
          name.equalsIgnoreCase(methods[i].getName()) &&
          methods[i].getParameterTypes().length == 1) {
        return methods[i];
      }
    }
    return null;
  }

  // falls back to a generic (String, String) setter on the bean
  private static void setBeanPropertyMethod(Object obj, String name, String value,
      boolean isRequired) throws Exception {
    // Last resort for setting a property. It looks for setProperty, setAttribute, put, then set,
    // each taking two parameters that can accept a String, so put(Object, Object) on a map-like
    // bean qualifies. If none exists and the property is not required, the call does nothing.
    java.lang.reflect.Method[] methods = obj.getClass().getMethods();
    // Both slots are String; the ternary loads String once and caches it in the shared stringClass
    // field.
    Class[] params = {
        (stringClass == null) ?
            stringClass = classForName("java.lang.String") :
              stringClass,
        (stringClass == null) ?
            stringClass = classForName("java.lang.String") :
              stringClass };
    java.lang.reflect.Method method = getMethod(methods, "setProperty", params);
    if (method == null) {
      method = getMethod(methods, "setAttribute", params);
    }
    if (method == null) {
      method = getMethod(methods, "put", params);
    }
    if (method == null) {
      method = getMethod(methods, "set", params);
    }
    if (method != null) {
      method.invoke(obj, name, value);
    }
    else if (isRequired) {
      raiseError("can't set property " + name + " on " + obj.getClass());
    }
  }

  /**
   * Returns the first public method with exactly this name, ignoring its parameters. It also
   * requires the declaring class to be public, so that reflective invoke is not refused for public
   * methods reached through a non-public class.
   */
  private static java.lang.reflect.Method getMethod(java.lang.reflect.Method[] methods, String name) {
    java.lang.reflect.Method method = null;
    for (int i=0; i < methods.length; i++) {
      method = methods[i];
      if (Modifier.isPublic(method.getModifiers()) &&
          Modifier.isPublic(method.getDeclaringClass().getModifiers()) &&
          method.getName().equals(name)) {
        return method;
      }
    }
    return null;
  }

  /**
   * Matches by name and parameter types. The counts must be equal, and each declared type must be
   * assignable from the given type, so a declared Object accepts String but a declared Integer
   * does not. The loop returns once j passes the last parameter, so a zero-parameter method with
   * an empty params array matches at once.
   */
  private static java.lang.reflect.Method getMethod(java.lang.reflect.Method[] methods, String name,
      Class[] params) {
    java.lang.reflect.Method method = null;
    for (int i=0; i < methods.length; i++) {
      method = methods[i];
      if (Modifier.isPublic(method.getModifiers()) &&
          Modifier.isPublic(method.getDeclaringClass().getModifiers()) &&
          method.getName().equals(name)) {
        Class[] actual = method.getParameterTypes();
        if (actual.length == params.length) {
          int j = 0;
          while (true) {
            if (j >= actual.length) {
              return method;
            }
            if (!actual[j].isAssignableFrom(params[j])) {
              break;
            }
            j++;
          }
        }
      }
    }
    return null;
  }

  /**
   * A null name raises, and a null value is treated as "". The setter is looked up in order:
   * introspected setter, then an addX method, then the generic two-String setters. The chosen
   * one-argument method gets the string converted to its parameter type, with no property editor;
   * a null conversion result skips the call.
   */
  public static void setBeanProperty(Object obj, String name, String stringValue,
      BeanInfo info, boolean isRequired) throws Exception {
    if (name == null) {
      raiseError("unknown name", name);
    }
    if (stringValue == null) {
      stringValue = "";
    }
    java.lang.reflect.Method method = null;
    try {
      method = Introspect.getSetMethod(info, name);
      if (method == null) {
        method = getAddMethod(info.getBeanDescriptor().getBeanClass(), name);
      }
      if (method == null) {
        setBeanPropertyMethod(obj, name, stringValue, isRequired);
        return;
      }
    }
    catch (LassoException e) {
      // Rethrown as is because raiseError(Exception) would wrap it in a second LassoException.
      throw e;
    }
    catch (Exception e) {
      raiseError(e);
    }
    // method cannot be null here, since every null path above either returned or threw; its first
    // parameter type is the conversion target.
    Class type = method.getParameterTypes()[0];
    Object o = Introspect.convert(name, stringValue, type, null);
    if (o != null) {
      method.invoke(obj, o);
    }
  }

  /**
   * Reads the property through getReadMethod, which raises when the property or its getter is
   * missing. That LassoException is caught below and wrapped again like any other failure,
   * including exceptions thrown by the getter itself.
   */
  public static Object handleGetProperty(Object o, String prop) throws Exception {
    if (o == null) {
      raiseError("lasso.error.beans.nullbean");
    }
    Object value = null;
    try {
      java.lang.reflect.Method method = getReadMethod(o.getClass(), prop);
      value = method.invoke(o, (Object[]) null);
    }
    catch (Exception ex) {
      raiseError(ex);
    }
    return value;
  }

  /**
   * No conversion happens here: value must already fit the setter's parameter type, or invoke
   * fails and the failure is wrapped.
   */
  public static void handleSetProperty(Object bean, String prop, Object value) throws Exception {
    try {
      java.lang.reflect.Method method = getWriteMethod(bean.getClass(), prop);
      method.invoke(bean, value);
    }
    catch (Exception ex) {
      raiseError(ex);
    }
  }

  // sets every bean property that has a non-empty input column of the same name
  public static void introspect(Object bean, LassoCall lasso) throws Exception {
    LassoValue val = new LassoValue();
    IntValue cnt = new IntValue();
    lasso.getInputColumnCount(cnt);
    for (int i=0; i < cnt.intValue(); i++) {
      lasso.getInputColumn(i, val);
      if (val.data() != null && val.data().length() > 0) {
        // Each column's name serves as both the property name and the param name. ignoreMethodNF
        // is true here, so columns with no matching writable property are skipped without error.
        introspecthelper(bean, val.name(), val.data(), lasso, val.name(), true);
      }
    }
  }

  /**
   * Public entry point that forwards unchanged to privateIntrospector.
   */
  public static void introspecthelper(Object bean, String prop, String value, LassoCall lasso,
      String param, boolean ignoreMethodNF) throws Exception {
    privateIntrospector(bean, prop, value, lasso, param, ignoreMethodNF);
  }
  
  /**
   * Finds the property descriptor whose name matches exactly. Array properties take the data of
   * every input column named param, ignoring case. String arrays are passed straight to the
   * setter, and other component types are built by Introspect.createTypedArray. Scalar properties
   * are converted from value using the descriptor's property editor class, if any.
   */
  private static void privateIntrospector(Object bean, String prop, String value, LassoCall lasso,
      String param, boolean ignoreMethodNF) throws Exception {
    java.lang.reflect.Method meth = null;
    Class clazz = null;
    Class propertyEditorClass = null;
    try {
      BeanInfo info = Introspector.getBeanInfo(bean.getClass());
      if (info != null) {
        PropertyDescriptor[] pd = info.getPropertyDescriptors();
        for (int i=0; i < pd.length; i++) {
          if (pd[i].getName().equals(prop)) {
            clazz = pd[i].getPropertyType();
            meth = pd[i].getWriteMethod();
            propertyEditorClass = pd[i].getPropertyEditorClass();
            break;
          }
        }
      }
      // meth being non-null means clazz came from the same descriptor, so clazz.isArray() has a
      // target.
      if (meth != null) {
        boolean isArray = clazz.isArray();
        if (isArray) {
          if (lasso == null) {
            raiseError("lasso.error.beans.setproperty.noindexset");
          }
          Class t = clazz.getComponentType();
          String [] values = getRequestParamValues(lasso, param);
          if (values == null)
            return;
          if (t.equals(
              (stringClass == null) ?
                  stringClass = classForName("java.lang.String") :
                    stringClass)) {
            meth.invoke(bean, new Object[] {values});
          }
          else {
            Introspect.createTypedArray(prop, bean, meth, values, t, propertyEditorClass);
          }
        }
        else {
          // An empty value is skipped only when a param name is given. For example, value "" with
          // param "age" sets nothing, while value "" with a null param still goes through
          // conversion.
          if (value == null ||
             (param != null && value.equals(""))) {
            return;
          }
          Object oval = Introspect.convert(prop, value, clazz, propertyEditorClass);
          if (oval != null) {
            meth.invoke(bean, oval);
          }
        }
      }
    }
    catch (Exception ex) {
      // Wraps everything, including the noindexset error raised above, into a new LassoException.
      raiseError(ex);
    }

    // Reached only when no setter was found and ignoreMethodNF is false. It reports noproperty
    // when no descriptor matched (clazz null), or nomethod.setproperty when the property exists
    // but has no write method.
    if (! ignoreMethodNF && meth == null) {
      if (clazz == null) {
        raiseError(
            "lasso.error.beans.noproperty",
            prop,
            bean.getClass().getName());
      }
      else {
        raiseError(
            "lasso.error.beans.nomethod.setproperty", 
            prop, clazz.getName(), bean.getClass().getName());
      }
    }
    
    return;
  }
  
  /**
   * Scans descriptors like privateIntrospector but only returns the setter. It never returns null:
   * a missing property or a missing write method raises instead, and those errors carry the
   * property's type when it is known.
   */
  public static java.lang.reflect.Method getWriteMethod(
      Class beanClass, String prop) throws Exception {
    java.lang.reflect.Method meth = null;
    Class clazz = null;
    try {
      BeanInfo info = Introspector.getBeanInfo(beanClass);
      if (info != null) {
        PropertyDescriptor[] pd = info.getPropertyDescriptors();
        for (int i=0; i < pd.length; i++) {
          if (pd[i].getName().equals(prop)) {
            meth = pd[i].getWriteMethod();
            clazz = pd[i].getPropertyType();
            break;
          }
        }
      }
      else {
        raiseError("lasso.error.beans.nobeaninfo", beanClass.getName());
      }
    }
    catch (Exception ex) {
      raiseError(ex);
    }
    if (meth == null) {
      if (clazz == null) {
        raiseError(
            "lasso.error.beans.noproperty",
            prop,
            beanClass.getName());
      }
      else {
        raiseError(
            "lasso.error.beans.nomethod.setproperty", 
            prop, clazz.getName(), beanClass.getName());
      }
    }
    return meth;
  }

  /**
   * Mirror of getWriteMethod for getters. When the property exists but cannot be read, the message
   * key is lasso.error.beans.nomethod and carries no type.
   */
  public static java.lang.reflect.Method getReadMethod(
      Class beanClass, String prop) throws Exception {
    java.lang.reflect.Method meth = null;
    Class clazz = null;
    try {
      BeanInfo info = Introspector.getBeanInfo(beanClass);
      if (info != null) {
        PropertyDescriptor[] pd = info.getPropertyDescriptors();
        for (int i=0; i < pd.length; i++) {
          if (pd[i].getName().equals(prop)) {
            meth = pd[i].getReadMethod();
            clazz = pd[i].getPropertyType();
            break;
          }
        }
      }
      else {
        raiseError("lasso.error.beans.nobeaninfo", beanClass.getName());
      }
    }
    catch (Exception ex) {
      raiseError(ex);
    }
    if (meth == null) {
      if (clazz == null) {
        raiseError(
            "lasso.error.beans.noproperty", prop, beanClass.getName());
      }
      else {
        raiseError(
            "lasso.error.beans.nomethod", prop, beanClass.getName());
      }
    }
    return meth;
  }

  /**
   * Collects the data of every input column whose name equals param ignoring case, in column
   * order. For example, columns tag=a, TAG=b, x=c with param "tag" give {"a", "b"}. When nothing
   * matches, the result is an empty array.
   */
  private static String[] getRequestParamValues(LassoCall lasso, String param) {
    int ix;
    LassoValue lval = new LassoValue();
    IntValue cval = new IntValue();
    Vector vval = new Vector();
    lasso.getInputColumnCount(cval);
    for (ix=0; ix < cval.intValue(); ++ix) {
      lasso.getInputColumn(ix, lval);
      String name = lval.name();
      if (name.equalsIgnoreCase(param)) {
        vval.add(lval.data());
      }
    }
    return (String[]) vval.toArray(new String[vval.size()]);
  }
  
  private static LassoTypeRef convert(LassoCall lasso, Object obj) {
    LassoTypeRef out = new LassoTypeRef();
    if (obj == null) {
      // return null lasso object
      lasso.typeAllocNull(out);
      return out;
    }
    // The checks compare exact classes, so subclasses fall through to the toString branch;
    // java.sql.Timestamp, for example, becomes a string rather than a date. Dates are sent as
    // whole seconds: getTime 1500 ms becomes 1.5, is cast to 1, and is passed as decimal 1.0.
    // Other Number types not listed here also end up as strings.
    Class c = obj.getClass();
    if (c == (booleanClass == null ?
        booleanClass=classForName("java.lang.Boolean") :
          booleanClass) || c.equals(boolean.class))
      lasso.typeAllocBoolean(out, ((Boolean)obj).booleanValue());
    else if (c == (floatClass == null ?
        floatClass=classForName("java.lang.Float") :
          floatClass) ||
      c == (doubleClass == null ?
        doubleClass=classForName("java.lang.Double") :
          doubleClass) ||
      c.equals(float.class) ||
      c.equals(double.class))
      //double
      lasso.typeAllocDecimal(out, ((Number)obj).doubleValue());
    else if (c == (byteClass == null ? 
        byteClass=classForName("java.lang.Byte") :
          byteClass) ||
      c == (shortClass == null ? 
        shortClass=classForName("java.lang.Short") :
          shortClass) ||
      c == (integerClass == null ? 
        integerClass=classForName("java.lang.Integer") :
          integerClass) ||
      c == (longClass == null ? 
        longClass=classForName("java.lang.Long") :
          longClass) ||
      c.equals(byte.class) ||
      c.equals(short.class) ||
      c.equals(int.class) ||
      c.equals(long.class)) {
      //integer
      lasso.typeAllocInteger(out, ((Number)obj).longValue());
    }
    else if (c == (characterClass == null ?
        characterClass=classForName("java.lang.Character") :
        characterClass) ||
      c == (stringClass == null ?
        stringClass=classForName("java.lang.String") :
        stringClass) ||
      c == (stringBufferClass == null ?
        stringBufferClass=classForName("java.lang.StringBuffer") :
        stringBufferClass) ||
      c.equals(char.class)) {
      //string
      lasso.typeAllocString(out,  obj.toString());
    }
    else if (c == (dateClass == null ?
        dateClass=classForName("java.util.Date") :
        dateClass) ||
      c == (sqlDateClass == null ?
        sqlDateClass=classForName("java.sql.Date") :
        sqlDateClass)) {
      //date - java measures in milliseconds, lasso uses seconds
      lasso.typeAllocDecimal(out, (long) (((Date)obj).getTime()*0.001));
    }
    else if (c.isArray()) {
      // Any array, primitive or not, is read through java.lang.reflect.Array. Each element is
      // converted recursively, so an int[][] becomes a Lasso array of arrays of integers.
      LassoTypeRef [] ary = new LassoTypeRef[java.lang.reflect.Array.getLength(obj)];
      for (int i = 0; i < ary.length; ++i) {
        ary[i] = convert(lasso, java.lang.reflect.Array.get(obj, i));
      }
      lasso.typeAllocArray(out, ary);
    }
    else {
      lasso.typeAllocString(out, obj.toString());
    }
    return out;
  }

  /**
   * Converts one Lasso value to the Java type t. A null or missing value gives Boolean false for
   * boolean targets and null for every other target. When a property editor class is given, it
   * takes precedence over every type branch below.
   */
  public static Object convert(String property, LassoCall lasso,
          LassoTypeRef v, Class t, Class propertyEditorClass) throws Exception {
    try {
      LassoValue value;
      if (v == null || v.isNull()) {
        if (t.equals(
                booleanClass == null ?
                booleanClass=classForName("java.lang.Boolean") :
                booleanClass) ||
                t.equals(boolean.class))
          return new Boolean(false);
        return null;
      }
      if (propertyEditorClass != null) {
        value = new LassoValue();
        lasso.typeGetString(v, value);
        return Introspect.getValueFromBeanInfoPropertyEditor(
                t, property, value.name(), propertyEditorClass);
      }
      if (t.equals(
                booleanClass == null ?
                booleanClass=classForName("java.lang.Boolean") :
                booleanClass) ||
                t.equals(boolean.class)) {
        value = new LassoValue();
        lasso.typeGetString(v, value);
        // Only "on" or "true", ignoring case, give true. For example "ON" and "True" give true,
        // while "1" and "yes" give false.
        if (value.name().equalsIgnoreCase("on") ||
            value.name().equalsIgnoreCase("true")) {
          return new Boolean(true);
        }
        else {
          return new Boolean(false);
        }
      }
      else if (t.equals(
              byteClass == null ?
              byteClass=classForName("java.lang.Byte") :
              byteClass)
              ||
              t.equals(byte.class)) {
        IntValue ival = new IntValue();
        lasso.typeGetInteger(v, ival);
        return new Byte(ival.byteValue());

      }
      else if (t.equals(
              characterClass == null ?
              characterClass=classForName("java.lang.Character") :
              characterClass)
              ||
              t.equals(char.class)) {
        value = new LassoValue();
        lasso.typeGetString(v, value);
        // An empty string gives null; otherwise only the first character is kept, so "xyz" becomes
        // 'x'.
        return 
            (value.name().length() > 0) ?
            new Character(value.name().charAt(0)) :
            null;
      }
      else if (t.equals(
              shortClass == null ?
              shortClass=classForName("java.lang.Short") :
              shortClass)
              ||
              t.equals(short.class)) {
        IntValue ival = new IntValue();
        lasso.typeGetInteger(v, ival);
        return new Short(ival.shortValue());

      }
      else if (t.equals(
              integerClass == null ?
              integerClass=classForName("java.lang.Integer") :
              integerClass)
              ||
              t.equals(int.class)) {
        IntValue ival = new IntValue();
        lasso.typeGetInteger(v, ival);
        return new Integer(ival.intValue());

      }
      else if (t.equals(
              longClass == null ?
              longClass=classForName("java.lang.Long") :
              longClass)
              ||
              t.equals(long.class)) {
        IntValue ival = new IntValue();
        lasso.typeGetInteger(v, ival);
        return new Long(ival.longValue());
      }
      else if (t.equals(
              floatClass == null ?
              floatClass=classForName("java.lang.Float") :
              floatClass)
              ||
              t.equals(float.class)) {
        FloatValue f = new FloatValue();
        lasso.typeGetDecimal(v, f);
        return new Float(f.floatValue());
      }
      else if (t.equals(
              doubleClass == null ?
              doubleClass=classForName("java.lang.Double") :
              doubleClass)
              ||
              t.equals(double.class)) {
        FloatValue f = new FloatValue();
        lasso.typeGetDecimal(v, f);
        return new Double(f.doubleValue());
      }
      else if (t.equals(
             stringClass == null ?
             stringClass=classForName("java.lang.String") :
             stringClass)) {
        value = new LassoValue();
        lasso.typeGetString(v, value);
        return value.name();
      }
      else if (t.equals(
              fileClass == null ?
              fileClass=classForName("java.io.File") :
              fileClass)) {
        value = new LassoValue();
        lasso.typeGetString(v, value);
        return new File(value.name());
      }
      else if (t.getName().equals("java.lang.Object")) {
        value = new LassoValue();
        lasso.typeGetString(v, value);
        return new Object [] {value.name()};
      }
      else {
        // Any other target type is built from the string by Introspect through the
        // PropertyEditorManager.
        value = new LassoValue();
        lasso.typeGetString(v, value);
        return Introspect.getValueFromPropertyEditorManager(
                t, property, value.name());
      }
    }
    catch(Exception ex) {
      raiseError(ex);
    }
    return null;
  }

  /**
   * Converts a Lasso value to Java by its type name, ignoring case. Integers become Integer when
   * intValue equals longValue and Long otherwise, so a value beyond the int range comes out as
   * Long if intValue narrows like a Java int cast. Decimals become Float when the float form
   * equals the double form, so 0.5 gives Float and 0.1 gives Double. Pairs and unknown type names
   * give null.
   */
  private static Object convert(LassoCall lasso, LassoTypeRef ref) {
    LassoValue val = new LassoValue();
    IntValue ival = new IntValue();
    lasso.typeGetName(ref, val);
    String tname = val.name();
    if (tname.equalsIgnoreCase("integer")) {
      lasso.typeGetInteger(ref, ival);
      Object obj;
      if (ival.longValue() != ival.intValue()) {
        obj = new Long(ival.longValue());
      }
      else {
        obj = new Integer(ival.intValue());
      }
      return obj;
    }
    else if (tname.equalsIgnoreCase("decimal")) {
      FloatValue dval = new FloatValue();
      lasso.typeGetDecimal(ref, dval);
      Object obj;
      if (dval.doubleValue() != dval.floatValue()) {
        obj = new Double(dval.doubleValue());
      }
      else {
        obj = new Float(dval.floatValue());
      }
      return obj;
    }
    else if (tname.equalsIgnoreCase("string")) {
      lasso.typeGetString(ref, val);
      return val.name();
    }
    else if (tname.equalsIgnoreCase("bytes")) {
      lasso.typeGetString(ref, val);
      return lasso.typeGetBytes(ref);
    }
    else if (tname.equalsIgnoreCase("date")) {
      // ask the lasso date for its seconds since epoch
      long secs = 0;
      LassoTypeRef member = new LassoTypeRef();
      // Runs the date's own onconvert member with the string "integer" to get seconds since epoch.
      // If the member is missing or the call fails, secs stays 0.
      if (lasso.typeGetMember(ref, "onconvert", member) == 0) {
        LassoTypeRef result = new LassoTypeRef();
        LassoTypeRef param = new LassoTypeRef();
        lasso.typeAllocString(param, "integer");
        if (lasso.typeRunTag(member, "onconvert", param, result, ref) == 0) {
          lasso.typeGetInteger(result, ival);
          secs = ival.longValue();
        }
      }
      // Seconds to milliseconds, so 90 becomes 90000 ms. A failed onconvert therefore yields the
      // epoch date.
      Date date = new Date(secs*1000L);
      return date;
    }
    else if (tname.equalsIgnoreCase("array")) {
      // Elements that arrayGetElement cannot fetch stay null in the result, and the others are
      // converted recursively.
      lasso.arrayGetSize(ref, ival);
      int i, max = ival.intValue();
      Object [] ary = new Object[max];
      LassoTypeRef el = new LassoTypeRef();
      for (i = 0; i < max; ++i) {
        if (lasso.arrayGetElement(ref, i, el) == 0) {
          ary[i] = convert(lasso, el);
        }
      }
      return ary;
    }
    else if (tname.equalsIgnoreCase("pair")) {
      // A pair on its own is not converted; pairs are unpacked only as entries inside a map.
      return null;
    }
    else if (tname.equalsIgnoreCase("map")) {
      // Each pair's first and second values are converted recursively into key and value. Each
      // result is taken before t is refilled, so t can be reused. If two converted keys are equal,
      // the later entry overwrites the earlier one in the HashMap.
      lasso.mapGetSize(ref, ival);
      int i, max = ival.intValue();
      HashMap map = new HashMap(max);
      LassoTypeRef el = new LassoTypeRef();
      LassoTypeRef t = new LassoTypeRef();
      for (i = 0; i < max; ++i) {
        if (lasso.mapGetElement(ref, i, el) == 0) {
          lasso.pairGetFirst(el, t);
          Object key = convert(lasso, t);
          lasso.pairGetSecond(el, t);
          Object value = convert(lasso, t);
          map.put(key, value);
        }
      }
      return map;
    }
    else {
      return null;
    }
  }

  /**
   * The array is sized by the total parameter count, and entries before startFrom stay null;
   * jb_callMethod passes 0, so every parameter is converted.
   */
  private static Object [] convertTagParams(LassoCall lasso, int startFrom) {
    IntValue cnt = new IntValue();
    LassoTypeRef oval = new LassoTypeRef();
    lasso.getTagParamCount(cnt);
    int max = cnt.intValue();
    Object out[] = new Object[max];
    for (int i=startFrom; i < max; i++) {
      lasso.getTagParam2(i, oval);
      out[i] = convert(lasso, oval);
    }
    return out;
  }

  /**
   * Allocates a java_bean custom type and adds member tags, each bound to a method of this class
   * by its slash-separated name; com.cytetro.tags.JavaBean becomes com/cytetro/tags/JavaBean. The
   * _unknowntag member sends any member name not listed here to jb_callMethod. If any member fails
   * to bind, the method returns null. If typeAllocCustom itself fails, it returns the unfilled
   * reference instead.
   */
  private LassoTypeRef allocLassoType(LassoCall lasso, Object obj) {
    int err = 0;
    LassoTypeRef me = new LassoTypeRef();
    err = lasso.typeAllocCustom(me, TAG_NAME);
    if (err == 0) {
      LassoTypeRef typer = new LassoTypeRef();
      String classname = getClass().getName().replace('.','/');
      err = lasso.typeAllocTag(typer, classname, "jb_callMethod");
      if (err == 0)
        err = lasso.typeAddMember(me, "_unknowntag", typer);
      if (err != 0)
        return null;
      err = lasso.typeAllocTag(typer, classname, "jb_getProperty");
      if (err == 0)
        err = lasso.typeAddMember(me, "getproperty", typer);
      if (err != 0)
        return null;
      err = lasso.typeAllocTag(typer, classname, "jb_setProperty");
      if (err == 0)
        err = lasso.typeAddMember(me, "setproperty", typer);
      if (err != 0)
        return null;
      err = lasso.typeAllocTag(typer, classname, "jb_listProperties");
      if (err == 0)
        err = lasso.typeAddMember(me, "beanproperties", typer);
      if (err != 0)
        return null;
      err = lasso.typeAllocTag(typer, classname, "jb_listMethods");
      if (err == 0)
        err = lasso.typeAddMember(me, "beanmethods", typer);
      if (err != 0)
        return null;
      err = lasso.typeAllocTag(typer, classname, "jb_onConvert");
      if (err == 0)
        err = lasso.typeAddMember(me, "onconvert", typer);
      if (err != 0)
        return null;
      err = lasso.typeAllocTag(typer, classname, "jb_onSerialize");
      if (err == 0)
        err = lasso.typeAddMember(me, "onserialize", typer);
      if (err != 0)
        return null;
      err = lasso.typeAllocTag(typer, classname, "jb_onCreate");
      if (err == 0)
        err = lasso.typeAddMember(me, "oncreate", typer);
      if (err != 0)
        return null;
      err = lasso.typeAllocTag(typer, classname, "jb_onDestroy");
      if (err == 0)
        err = lasso.typeAddMember(me, "ondestroy", typer);
      if (err != 0)
        return null;
      err = lasso.typeAllocTag(typer, classname, "jb_onUnserialize");
      if (err == 0)
        err = lasso.typeAddMember(me, "onunserialize", typer);
      if (err != 0)
        return null;
      // jb_useBean passes this module instance, not the bean, as the custom type's Java object.
      if (obj != null) lasso.typeSetCustomJavaObject(me, obj);
    }
    return me;
  }

  /**
   * The first tag parameter is the class name, instantiated with Beans.instantiate through this
   * class's loader. An optional -type parameter names a class to view the bean as through
   * Beans.getInstanceOf; failures there are only printed. Any other exception is recorded in
   * lastException and reported in the result message, and the method returns -1.
   */
  public int jb_useBean(LassoCall lasso, int action) {
    int err = 0;
    Class clazz = null;
    LassoValue val = new LassoValue();
    IntValue cnt = new IntValue();
    lasso.getTagParamCount(cnt);
    if (cnt.intValue() == 0) {
      lasso.setResultMessage(
          "[java_bean] tag requires at least one parameter of type string (class name).");
      return ERR_BAD_PARAM;
    }
    if (lasso.getTagParam(0, val) == 0) {
      if (val.name().length() == 0) {
        lasso.setResultMessage(
            "Java class name cannot be an empty string.");
        return ERR_BAD_PARAM;
      }
      LassoTypeRef out = null;
      try {
        java.lang.ClassLoader loader = getClass().getClassLoader();
        
        // A static java.beans setting that beans can read through Beans.isGuiAvailable; it is set
        // before the bean's code runs.
        Beans.setGuiAvailable(false);
        bean = Beans.instantiate(
            loader,
            val.name());
            
        // The -type class is loaded by Class.forName, not by the loader above; if that fails, bean
        // keeps the instance just created.
        if (lasso.findTagParam("-type", val) == 0) {
          try {
            clazz = Class.forName(val.data());
            bean = Beans.getInstanceOf(bean, clazz);
          }
          catch(Exception ex) {
            System.out.println("Setting -type failed: " + ex.getMessage());
          }
        }
                    
        out = allocLassoType(lasso, this);
        if (out == null) {
          throw new LassoException(-1, "Could not allocate new custom type");
        }
        err = lasso.returnTagValue(out);
      }
      catch(Exception e) {
        // This is the instance overload: it stores the exception rather than throwing it, so the
        // result message on the next line can include it.
        raiseError(err, e);
        lasso.setResultMessage("Could not create Java bean: " + lastException);
        err = -1;
      }
    }
    return err;
  }

  /**
   * Reads the property named by the first parameter and returns it converted to a Lasso value. A
   * null bean is reported through handleGetProperty's nullbean error, and every failure becomes
   * the result message with return code -1.
   */
  public int jb_getProperty(LassoCall lasso, int action) {
    int err = 0;
    LassoTypeRef out = null;
    IntValue cnt = new IntValue();
    lasso.getTagParamCount(cnt);
    if (cnt.intValue() == 0) {
      lasso.setResultMessage(
          "[java_bean->get] member tag requires one parameter of type string (property name).");
      return ERR_BAD_PARAM;
    }
    LassoValue val = new LassoValue();
    lasso.getTagParam(0, val);
    String prop = val.name();
    if (prop.length() == 0) {
      lasso.setResultMessage("java property name cannot be empty.");
      return ERR_BAD_PARAM;
    }
    try {
      Object result = handleGetProperty(bean, prop);
      out = convert(lasso, result);
      err = lasso.returnTagValue(out);
    }
    catch (Exception e) {
      lasso.setResultMessage(e.getMessage());
      err = -1;
    }
    return err;
  }

  /**
   * Chooses a mode from the parameters. "*" copies all input columns onto the bean. A single
   * parameter reads the input column named like the property. A -param parameter reads the named
   * input column, giving null when it is absent, which makes a scalar property be skipped. Exactly
   * two parameters set the second one's value directly; in any other case nothing is set.
   */
  public int jb_setProperty(LassoCall lasso, int action) {
    int err = 0;

    if (bean == null) {
      lasso.setResultMessage("Bean instance is null");
      return ERR_BAD_PARAM;
    }
    IntValue cnt = new IntValue();
    lasso.getTagParamCount(cnt);
    if (cnt.intValue() == 0) {
      lasso.setResultMessage(
          "[java_bean->set] member tag requires at least one parameter of type string (property name).");
      return ERR_BAD_PARAM;
    }
    LassoValue val = new LassoValue();
    lasso.getTagParam(0, val);
    String prop = val.name();
    if (prop.length() == 0) {
      lasso.setResultMessage("java property name cannot be empty.");
      return ERR_BAD_PARAM;
    }
    try {
      if (prop.length()==1 && prop.equals("*")) {
        introspect(bean, lasso);
      }
      else if (cnt.intValue() == 1) {
        if (lasso.findInputColumn(prop, val) == 0) {
          introspecthelper(bean, prop, val.data(), lasso, prop, ignoreMethodNF);
        }
      }
      else if (lasso.findTagParam("-param", val) == 0) {
        String param = val.data();
        introspecthelper(bean, prop, lasso.findInputColumn(param, val) == 0 ? val.data() : null,
            lasso, param, ignoreMethodNF);
      }
      else if (cnt.intValue() == 2) {
        // A plain parameter's text is read from name(), and a -value parameter's text from data().
        // For example, ('name', 'Bob') and ('name', -value='Bob') both set "Bob" through
        // setBeanProperty.
        lasso.getTagParam(1, val);
        String value;
        if (val.name().equalsIgnoreCase("-value")) {
          value = val.data();
        }
        else {
          value = val.name();
        }
        BeanInfo info = Introspector.getBeanInfo(bean.getClass());
        setBeanProperty(bean, prop, value, info, !ignoreMethodNF);
      }
    }
    catch (Exception ex) {
      lasso.setResultMessage(ex.getMessage());
      // don't bother throwing the Java error
      err = -1;
    }
    return err;
  }

  public int jb_onCreate(LassoCall lasso, int action) {
    IntValue cnt = new IntValue();
    lasso.getTagParamCount(cnt);
    return 0;
  }

  /**
   * Dropping the reference makes later member calls on this instance take their null-bean error
   * paths.
   */
  public int jb_onDestroy(LassoCall lasso, int action) {
    bean = null;
    return 0;
  }

  /**
   * Writes the bean's toString, or "java_bean: (null)" when there is no bean.
   */
  public int jb_onConvert(LassoCall lasso, int action) {
    int err = lasso.outputTagData(
        bean != null ? bean.toString() : TAG_NAME + ": (null)");
    return err;
  }

  /**
   * Writes an XML fragment naming the type, the bean's class, a fixed page scope and the bean's
   * toString as its reference; no property values are included.
   */
  public int jb_onSerialize(LassoCall lasso, int action) {
    String xml;
    // this packages up the bean as a plain string
    xml = "<customType><typeName>" + 
      TAG_NAME +
      "</typeName><member key=\"class\">" + 
      bean.getClass().getName() +
      "</member><member key=\"scope\">" + 
      "page" +
      "</member><member key=\"reference\">" + 
      bean.toString() + 
      "</member></customType>";
    int err = lasso.outputTagData(xml);
    return err;
  }

  public int jb_onUnserialize(LassoCall lasso, int action) {
    IntValue cnt = new IntValue();
    lasso.getTagParamCount(cnt);
    if (cnt.intValue() == 0) {
      lasso.setResultMessage(
          "[java_bean->set] member tag requires one parameter of type xml (fragment)");
      return ERR_BAD_PARAM;
    }		
    LassoValue xml = new LassoValue();
  
    lasso.getTagParam(0, xml);
    return 0;
  }

  /**
   * Returns a Lasso array of the bean's property names, skipping "class" (ignoring case), which
   * the Introspector derives from getClass. A null bean returns -9996. The first failed string
   * allocation stops the loop, and its error code is returned.
   */
  public int jb_listProperties(LassoCall lasso, int action) {
    if (bean == null) {
      lasso.setResultMessage("Null Java object (bean)");
      return -9996;
    }
    BeanInfo info = null;
    try {
      info = Introspector.getBeanInfo(bean.getClass());
    }
    catch(IntrospectionException ex) {
      lasso.setResultMessage(
          "Could not retrieve bean property info: " +
          ex.getMessage());
      return -1;
    }
    PropertyDescriptor[] pd = info.getPropertyDescriptors();
    Vector vec = new Vector(pd.length);
    int err = 0;
    for (int i=0; i < pd.length; i++) {
      String name = pd[i].getName();
      if (name.equalsIgnoreCase("class")) {
        // skip the class property
        continue;
      }
      LassoTypeRef el = new LassoTypeRef();
      if ((err = lasso.typeAllocString(el, pd[i].getName())) != 0) {
        break;
      }
      vec.add(el);
    }
    if (err == 0) {
      LassoTypeRef out = new LassoTypeRef();
      err = lasso.typeAllocArray(
    out, 
    (LassoTypeRef[]) vec.toArray(new LassoTypeRef[vec.size()]));
      if (err == 0) {
        err = lasso.returnTagValue(out);
      }
    }
    return err;
  }

  /**
   * Returns every method descriptor's name, so an overloaded name appears once per overload.
   * Inherited public methods are included as the Introspector reports them.
   */
  public int jb_listMethods(LassoCall lasso, int action) {
    if (bean == null) {
      lasso.setResultMessage("Null Java object (bean)");
      return -9996;
    }
    BeanInfo info = null;
    try {
      info = Introspector.getBeanInfo(bean.getClass());
    }
    catch(IntrospectionException ex) {
      lasso.setResultMessage(
          "Could not retrieve bean property info: " +
          ex.getMessage());
      return -1;
    }
    MethodDescriptor[] pd = info.getMethodDescriptors();
    Vector vec = new Vector(pd.length);
    int err = 0;
    for (int i=0; i < pd.length; i++) {
      LassoTypeRef el = new LassoTypeRef();
      if ((err = lasso.typeAllocString(el, pd[i].getName())) != 0) {
        break;
      }
      vec.add(el);
    }
    LassoTypeRef out = new LassoTypeRef();
    if (err == 0) {
      err = lasso.typeAllocArray(
          out, 
          (LassoTypeRef[]) vec.toArray(new LassoTypeRef[vec.size()]));
      if (err == 0) {
        err = lasso.returnTagValue(out);
      }
    }
    return err;
  }

  /**
   * Reached through _unknowntag, so the tag name is the member name the page called. Candidates
   * are public methods matching that name, ignoring case, with exactly as many parameters as the
   * tag has. An introspection failure is swallowed, leaves info null, and ends as "No valid
   * methods found".
   */
  public int jb_callMethod(LassoCall lasso, int action) {
    int err = 0;
    LassoValue val = new LassoValue();
    IntValue cnt = new IntValue();
    lasso.getTagParamCount(cnt);
    lasso.getTagName(val);
    String name = val.name();
    Vector methods = new Vector();
    BeanInfo info = null;
    java.lang.reflect.Method method = null;
    if (bean == null) {
      lasso.setResultMessage("Bean instance is null");
      return ERR_BAD_PARAM;
    }
    try {
      info = Introspector.getBeanInfo(bean.getClass());
    }
    catch(IntrospectionException ie) {}
    if (info != null) {
      MethodDescriptor[] md = info.getMethodDescriptors();
      for (int i=0; i < md.length; i++) {
        method = md[i].getMethod();
        if (Modifier.isPublic(method.getModifiers()) && 
            name.equalsIgnoreCase(method.getName()) &&
            method.getParameterTypes().length == cnt.intValue()) {
          methods.add(method);
        }
      }
    }
    if (methods.size() == 0) {
      lasso.setResultMessage("No valid methods found");
      return -1;
    }
    // Parameters are converted before selection. With one candidate it is invoked directly, and a
    // type mismatch surfaces as the IllegalArgumentException caught below. With several
    // candidates, Introspect.selectMethod chooses one against the converted values.
    Object [] params = convertTagParams(lasso, 0);
    if (methods.size() > 1) {
      method = Introspect.selectMethod(methods, params);
      if (method == null) {
        lasso.setResultMessage("No valid methods found");
        return -1;
      }
    }
    else {
      method = (java.lang.reflect.Method) methods.firstElement();
    }
    try {
      Object result = method.invoke(bean, params);
      LassoTypeRef rval = convert(lasso, result);
      return lasso.returnTagValue(rval);
    }
    catch(InvocationTargetException e1) {
      // getTargetException gives the exception thrown by the bean method itself, not the
      // reflective wrapper.
      lasso.setResultMessage("Error invoking Java method: " + e1.getTargetException());
      return -1;
    }
    catch(IllegalAccessException e2) {
      lasso.setResultMessage("Error invoking Java method (illegal access): " 
          + e2.getMessage());
      return -1;
    }
    catch(IllegalArgumentException e3) {
      lasso.setResultMessage("Error invoking Java method: " + e3);
      return -1;
    }
  
  }

  private String passivateXml() throws Exception {
    String xml;
    BeanInfo info = Introspector.getBeanInfo(bean.getClass());
    PropertyDescriptor[] pd = info.getPropertyDescriptors();
    String[] propertyNames = new String[pd.length];
    for (int i=0; i < pd.length; i++) {
      propertyNames[i] = pd[i].getName();
    }
    
    ByteArrayOutputStream out = null;
        
    XMLEncoder encoder;
    out = new ByteArrayOutputStream();
    encoder = new XMLEncoder(out);
    encoder.setPersistenceDelegate(
        bean.getClass(), 
        new DefaultPersistenceDelegate(propertyNames));
    encoder.writeObject(bean);
    encoder.close();
    
    return out.toString();
  }
  
  private void activateXml(String in) throws Exception {
  	XMLDecoder decoder;

    decoder = new XMLDecoder(new ByteArrayInputStream(in.getBytes()));
    bean = decoder.readObject();
    decoder.close();
  }
  
  /** error handling methods */
  
  void javaLastException(long result) {
    setResult(result, lastException);
  }
  
  void javaClearException() {
    lastException = null;
  }

  /**
   * Unlike the static overloads, this one records the error and does not throw. An
   * InvocationTargetException is replaced by its cause when there is one.
   */
  void raiseError(long result, Throwable e) {
    if (e instanceof java.lang.reflect.InvocationTargetException) {
      Throwable t = ((java.lang.reflect.InvocationTargetException) e).getTargetException();
      if (t != null) {
        e = t;
      }
    }
    lastException = e;
  }
  
  /**
   * Each static overload always throws, so callers never continue past them. The message overloads
   * append context in parentheses, and this one wraps the given exception as its cause.
   */
  private static void raiseError(Exception ex) throws LassoException {
	throw new LassoException(ex);
  }

  private static void raiseError(String msg) throws LassoException {
    throw new LassoException(msg);
  }

  private static void raiseError(String msg, String prop) throws LassoException {
    throw new LassoException(msg + "(property:" + prop + ")");
  }
  
  /**
   * For example, ("lasso.error.beans.noproperty", "age", "Foo") gives the message
   * "lasso.error.beans.noproperty(property:age, bean:Foo)".
   */
  private static void raiseError(String msg, String prop, String bean) throws LassoException {
    throw new LassoException(msg + "(property:" + 
            prop + ", bean:" + bean + ")");
  }
  
  private static void raiseError(String msg, String prop, String type, String bean) throws LassoException {
    throw new LassoException(msg + "(property:" + 
        prop + ", type:" + type + ", bean:" + bean + ")");
  }
  
  private static void raiseError(String msg, String attr, 
          String type, String name, String description) throws LassoException {
    throw new LassoException(
    	msg + "(attribute:" + attr + ", type:" + type + 
    		", name:" + name + ", info:" + description + ")");
  }
  
  private static void setResult(long result, Object value) {
    if (value == null) return;
  
  }

  /** Class refs */
  static Class stringClass;
  /**
   * These shared fields start null and are filled on first use by the ternary pattern at each call
   * site, then reused by every later conversion.
   */
  static Class booleanClass;
  static Class floatClass;
  static Class doubleClass;
  static Class byteClass;
  static Class shortClass;
  static Class integerClass;
  static Class longClass;
  static Class characterClass;
  static Class stringBufferClass;
  static Class dateClass;
  static Class sqlDateClass;
  static Class fileClass;
  
  private static boolean isIntegerType(Class clazz) {
    return (clazz.equals(
            integerClass == null ?
            integerClass=classForName("java.lang.Integer") :
            integerClass) ||
        clazz.equals(
            longClass == null ?
            longClass=classForName("java.lang.Long") :
            longClass) ||
        clazz.equals(
            byteClass == null ?
            byteClass=classForName("java.lang.Byte") :
            byteClass) ||
        clazz.equals(
            shortClass == null ?
            shortClass=classForName("java.lang.Short") :
            shortClass) ||
        clazz.equals(int.class) ||
        clazz.equals(long.class) ||
        clazz.equals(byte.class) ||
        clazz.equals(short.class)
    );
  }
  private static boolean isDecimalType(Class clazz) {
    return (clazz.equals(
            floatClass == null ?
            floatClass=classForName("java.lang.Float") :
            floatClass) ||
        clazz.equals(
            doubleClass == null ?
            doubleClass=classForName("java.lang.Double") :
            doubleClass) ||
        clazz.equals(float.class) ||
        clazz.equals(double.class)
    );
  }
  private static boolean isStringType(Class clazz) {
    return (clazz.equals(
            stringClass == null ?
            stringClass=classForName("java.lang.String") :
            stringClass) ||
        clazz.equals(
            stringBufferClass == null ?
            stringBufferClass=classForName("java.lang.StringBuffer") :
            stringBufferClass) ||
        clazz.equals(
            characterClass == null ?
            characterClass=classForName("java.lang.Character") :
            characterClass) ||
        clazz.equals(char.class)
    );
  }

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError so the inline ternary
   * initializers can call it without a try block. Being an Error, it passes through the catch
   * (Exception) blocks in convert and elsewhere.
   */
  static Class classForName(String name) {
  	try {
  		return Class.forName(name);
  	}
  	catch (ClassNotFoundException e) {
  		throw new NoClassDefFoundError(e.getMessage());
  	}
  }

}

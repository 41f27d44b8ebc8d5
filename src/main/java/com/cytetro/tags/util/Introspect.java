package com.cytetro.tags.util;

import com.cytetro.util.LassoException;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Bean helpers for the tag modules: finding setters, turning a page's strings
 * into property values and picking among overloaded methods.
 */
public class Introspect {

  /* the primitive types and their wrappers */
  private final static List primitives = Arrays.asList(new Class[] {
      boolean.class, char.class, byte.class, short.class,
      int.class, long.class, float.class, double.class });
  private final static List wrappers = Arrays.asList(new Class[] {
      Boolean.class, Character.class, Byte.class, Short.class,
      Integer.class, Long.class, Float.class, Double.class });

  /**
   * The write method of the bean's property <code>name</code>, or null.
   */
  public static Method getSetMethod(BeanInfo info, String name) {
    PropertyDescriptor[] pd = info.getPropertyDescriptors();
    for (int i=0; i < pd.length; i++) {
      if (pd[i].getName().equals(name)) {
        return pd[i].getWriteMethod();
      }
    }
    return null;
  }

  /**
   * Turns a page's string into a value of the given type.
   */
  public static Object convert(String name, String value, Class type,
      Class propertyEditorClass) throws Exception {
    if (propertyEditorClass != null) {
      return getValueFromBeanInfoPropertyEditor(type, name, value, propertyEditorClass);
    }
    if (type.isAssignableFrom(String.class)) {
      return value;
    }
    if (type.isPrimitive()) {
      type = (Class) wrappers.get(primitives.indexOf(type));
    }
    if (type.equals(Boolean.class)) {
      return Boolean.valueOf(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on"));
    }
    else if (type.equals(Character.class)) {
      return (value.length() > 0) ? new Character(value.charAt(0)) : null;
    }
    else if (type.equals(Byte.class)) {
      return Byte.valueOf(value);
    }
    else if (type.equals(Short.class)) {
      return Short.valueOf(value);
    }
    else if (type.equals(Integer.class)) {
      return Integer.valueOf(value);
    }
    else if (type.equals(Long.class)) {
      return Long.valueOf(value);
    }
    else if (type.equals(Float.class)) {
      return Float.valueOf(value);
    }
    else if (type.equals(Double.class)) {
      return Double.valueOf(value);
    }
    else if (type.equals(File.class)) {
      return new File(value);
    }
    return getValueFromPropertyEditorManager(type, name, value);
  }

  /**
   * Hands the setter an array of the component type, each form value converted.
   */
  public static void createTypedArray(String prop, Object bean, Method method,
      String[] values, Class componentType, Class propertyEditorClass) throws Exception {
    Object array = Array.newInstance(componentType, values.length);
    for (int i=0; i < values.length; i++) {
      Object o = convert(prop, values[i], componentType, propertyEditorClass);
      if (o != null) {
        Array.set(array, i, o);
      }
    }
    method.invoke(bean, new Object[] {array});
  }

  public static Object getValueFromBeanInfoPropertyEditor(Class type, String property,
      String value, Class propertyEditorClass) throws Exception {
    PropertyEditor editor = (PropertyEditor) propertyEditorClass.newInstance();
    editor.setAsText(value);
    return editor.getValue();
  }

  public static Object getValueFromPropertyEditorManager(Class type, String property,
      String value) throws Exception {
    PropertyEditor editor = PropertyEditorManager.findEditor(type);
    if (editor == null) {
      throw new LassoException("lasso.error.beans.property.noeditor(property:" +
          property + ", type:" + type.getName() + ")");
    }
    editor.setAsText(value);
    return editor.getValue();
  }

  /**
   * Among methods of one name and parameter count, the one whose parameter
   * types accept the arguments, the most specific first; null if none does.
   */
  public static Method selectMethod(Vector methods, Object[] params) {
    Method best = null;
    for (int i=0; i < methods.size(); i++) {
      Method method = (Method) methods.get(i);
      Class[] types = method.getParameterTypes();
      boolean fits = true;
      for (int j=0; fits && j < types.length; j++) {
        fits = accepts(types[j], params[j] == null ? null : params[j].getClass());
      }
      if (fits && (best == null || isMoreSpecific(types, best.getParameterTypes()))) {
        best = method;
      }
    }
    return best;
  }

  private static boolean isMoreSpecific(Class[] types, Class[] than) {
    for (int j=0; j < types.length; j++) {
      if (!accepts(than[j], types[j])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Whether a parameter of type <code>to</code> takes a value of type
   * <code>from</code> (null: the null value): a wrapper fits its primitive,
   * a primitive its wrapper's types, null any object type.
   */
  private static boolean accepts(Class to, Class from) {
    if (from == null) {
      return !to.isPrimitive();
    }
    if (!to.isPrimitive()) {
      return to.isAssignableFrom(from.isPrimitive() ?
          (Class) wrappers.get(primitives.indexOf(from)) : from);
    }
    return to.equals(from) || primitives.indexOf(to) == wrappers.indexOf(from);
  }

}

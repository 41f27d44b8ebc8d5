/*
 * Stand-in for the Lasso server, which is not rebuilt: it loads tag modules
 * and runs tags and custom type members for one page, in memory.
 */
package com.cytetro.lassopro;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LassoServer {

  /** tag name -> {class name, method name} */
  final Map tags = new HashMap();
  /** the page's input (form) columns, each {name, value} */
  final List input = new ArrayList();
  final StringBuffer output = new StringBuffer();

  public void load(LassoTagModule module) {
    module.server = this;
    module.registerLassoModule();
  }

  public void addInputColumn(String name, String value) {
    input.add(new String[] {name, value});
  }

  /** What the page's tags have output. */
  public String output() {
    return output.toString();
  }

  /**
   * Runs a registered tag on a new instance of its class. The parameters are
   * Java values (see LassoCall); a Map.Entry is a keyword parameter or a pair.
   */
  public LassoCall runTag(String name, Object[] params) throws Exception {
    String[] tag = (String[]) tags.get(name.toLowerCase());
    return run(tag, Class.forName(tag[0]).newInstance(), new LassoCall(this, name, params));
  }

  /**
   * Runs a custom type's member on the type's Java object; a name the type
   * lacks goes to its _unknowntag member.
   */
  public LassoCall runMember(LassoTypeRef type, String name, Object[] params) throws Exception {
    LassoCall call = new LassoCall(this, name, params);
    LassoTypeRef member = new LassoTypeRef();
    if (call.typeGetMember(type, name, member) != 0) {
      call.typeGetMember(type, "_unknowntag", member);
    }
    return run((String[]) member.value, type.javaObject, call);
  }

  private LassoCall run(String[] tag, Object module, LassoCall call) throws Exception {
    Method method = Class.forName(tag[0].replace('/', '.')).getMethod(
        tag[1], new Class[] {LassoCall.class, int.class});
    call.error = ((Integer) method.invoke(module, new Object[] {call, new Integer(0)})).intValue();
    return call;
  }
}

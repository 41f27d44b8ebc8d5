/*
 * Drives a LassoServer with the JavaBean tag module loaded: one tag call creates a bean, and each
 * later member call targets the reference that call returned. Every result or error is printed,
 * then the server's page output.
 */
package com.cytetro.example;

import com.cytetro.lassopro.LassoCall;
import com.cytetro.lassopro.LassoServer;
import com.cytetro.lassopro.LassoTypeRef;
import com.cytetro.tags.JavaBean;

/**
 * Plays the Lasso server's part for one page:
 * <pre>
 * var('list' = java_bean('java.util.ArrayList'));
 * $list->add('apple'); $list->add('pear');
 * $list->size; $list->getproperty('empty'); $list->beanproperties; $list
 * </pre>
 */
public class Page {

  public static void main(String[] args) throws Exception {
    LassoServer server = new LassoServer();
    server.load(new JavaBean());
    // show returns the call's result, so the created bean becomes the target of every runMember
    // call below.
    LassoTypeRef list = show("java_bean('java.util.ArrayList')",
        server.runTag("java_bean", new Object[] {"java.util.ArrayList"}));
    show("->add('apple')", server.runMember(list, "add", new Object[] {"apple"}));
    show("->add('pear')", server.runMember(list, "add", new Object[] {"pear"}));
    show("->size", server.runMember(list, "size", new Object[0]));
    show("->getproperty('empty')", server.runMember(list, "getproperty", new Object[] {"empty"}));
    show("->beanproperties", server.runMember(list, "beanproperties", new Object[0]));
    show("->onconvert", server.runMember(list, "onconvert", new Object[0]));
    System.out.println("page output: " + server.output());
  }

  /**
   * Prints the tag with its result value, or "(no value)" when the result is null, adding the
   * error code and message only when the code is nonzero.
   */
  private static LassoTypeRef show(String tag, LassoCall call) {
    LassoTypeRef result = call.result();
    System.out.println(tag + " -> " + (result == null ? "(no value)" : result.value()) +
        (call.error() != 0 ? " error " + call.error() + ": " + call.message() : ""));
    return result;
  }
}

/*
 * Stand-in for the Lasso server's Java API (package com.cytetro.lassopro),
 * which no registry serves: the base of a tag module that the server loads.
 */
package com.cytetro.lassopro;

public abstract class LassoTagModule {

  LassoServer server;

  /** The server calls this when it loads the module. */
  public abstract void registerLassoModule();

  /**
   * Registers a tag: the server runs it as
   * <code>int methodName(LassoCall lasso, int action)</code> on a new instance of className.
   */
  public void registerTagModule(String className, String tagName, String methodName,
      int flags, String description) {
    server.tags.put(tagName.toLowerCase(), new String[] {className, methodName});
  }
}

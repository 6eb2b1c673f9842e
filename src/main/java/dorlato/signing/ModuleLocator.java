package dorlato.signing;

import java.io.File;

/**
 * Where the crypto module's jar is looked for when neither the jar-path nor the
 * resource-by-reflection property names it: the extension directories.
 */
public interface ModuleLocator {

  /** The extension directories, separated by File.pathSeparator. */
  String MODULE_SEARCH_PATH = System.getProperty("java.ext.dirs",
      System.getProperty("java.home") + File.separator + "lib" + File.separator + "ext");
}

/*
 * Declares a single id constant, _all, equal to 0, which DataBinderMapperImpl maps back to the
 * name "_all".
 */
package eco.app.libropia.v2;

public class BR {
  public static final int _all = 0;
}

// Stand-in for the station framework's ord (an object resolution string).
package javax.baja.naming;

import javax.baja.sys.BValue;

public final class BOrd extends BValue
{
  public static final BOrd NULL = new BOrd("null");

  public static BOrd make(String ord) { return ord == null || ord.equals("null") ? NULL : new BOrd(ord); }

  private BOrd(String ord) { this.ord = ord; }

  public boolean isNull() { return this == NULL; }

  public String encodeToString() { return ord; }

  @Override
  public boolean equals(Object o) { return o instanceof BOrd && ((BOrd)o).ord.equals(ord); }

  @Override
  public int hashCode() { return ord.hashCode(); }

  @Override
  public String toString() { return ord; }

  private final String ord;
}

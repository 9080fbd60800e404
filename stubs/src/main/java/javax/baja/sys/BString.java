// Stand-in for the station framework's string value.
package javax.baja.sys;

public final class BString extends BValue
{
  public static final BString DEFAULT = new BString("");
  public static final Type TYPE = Sys.loadType(BString.class);

  public static BString make(String value) { return new BString(value); }

  private BString(String value) { this.value = value; }

  public String getString() { return value; }

  @Override
  public boolean equals(Object o) { return o instanceof BString && ((BString)o).value.equals(value); }

  @Override
  public int hashCode() { return value.hashCode(); }

  @Override
  public String toString() { return value; }

  private final String value;
}

// Stand-in for the station framework's integer value.
package javax.baja.sys;

public final class BInteger extends BValue
{
  public static final Type TYPE = Sys.loadType(BInteger.class);

  public static BInteger make(int value) { return new BInteger(value); }

  private BInteger(int value) { this.value = value; }

  public int getInt() { return value; }

  @Override
  public boolean equals(Object o) { return o instanceof BInteger && ((BInteger)o).value == value; }

  @Override
  public int hashCode() { return value; }

  @Override
  public String toString() { return String.valueOf(value); }

  private final int value;
}

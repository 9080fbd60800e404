// Stand-in for the station framework's boolean value.
package javax.baja.sys;

public final class BBoolean extends BValue
{
  public static final BBoolean TRUE = new BBoolean(true);
  public static final BBoolean FALSE = new BBoolean(false);
  public static final Type TYPE = Sys.loadType(BBoolean.class);

  public static BBoolean make(boolean value) { return value ? TRUE : FALSE; }

  private BBoolean(boolean value) { this.value = value; }

  public boolean getBoolean() { return value; }

  @Override
  public String toString() { return String.valueOf(value); }

  private final boolean value;
}

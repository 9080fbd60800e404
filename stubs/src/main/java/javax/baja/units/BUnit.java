// Stand-in for the station framework's unit: a name and a symbol.
package javax.baja.units;

import javax.baja.sys.BValue;

public final class BUnit extends BValue
{
  public static BUnit make(String name, String symbol, BDimension dimension) { return new BUnit(name, symbol); }

  private BUnit(String name, String symbol)
  {
    this.name = name;
    this.symbol = symbol;
  }

  @Override
  public String toString() { return symbol; }

  private final String name;
  private final String symbol;
}

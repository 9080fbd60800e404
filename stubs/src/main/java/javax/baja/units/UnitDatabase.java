// Stand-in for the station framework's unit database: a unit is made from its name.
package javax.baja.units;

public final class UnitDatabase
{
  public static BUnit getUnit(String name) { return BUnit.make(name, name, BDimension.NULL); }

  private UnitDatabase() {}
}

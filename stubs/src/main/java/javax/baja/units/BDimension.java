// Stand-in for the station framework's unit dimension.
package javax.baja.units;

import javax.baja.sys.BValue;

public final class BDimension extends BValue
{
  public static final BDimension NULL = new BDimension();

  private BDimension() {}
}

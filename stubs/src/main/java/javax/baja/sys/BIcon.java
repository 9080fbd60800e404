// Stand-in for the station framework's icon reference: it only keeps the image ord.
package javax.baja.sys;

public final class BIcon extends BValue
{
  public static BIcon make(String ord) { return new BIcon(ord); }

  private BIcon(String ord) { this.ord = ord; }

  @Override
  public String toString() { return ord; }

  private final String ord;
}

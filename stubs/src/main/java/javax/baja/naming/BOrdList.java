// Stand-in for the station framework's list of ords.
package javax.baja.naming;

import javax.baja.sys.BValue;

public final class BOrdList extends BValue
{
  public static BOrdList make(BOrd ord) { return new BOrdList(ord); }

  private BOrdList(BOrd ord) { this.ord = ord; }

  /**
   * This stub holds exactly one ord, so any index other than 0 throws. The framework's ord list
   * can hold any number of ords.
   */
  public BOrd get(int index)
  {
    if (index != 0) throw new IndexOutOfBoundsException(String.valueOf(index));
    return ord;
  }

  @Override
  public String toString() { return ord.toString(); }

  private final BOrd ord;
}

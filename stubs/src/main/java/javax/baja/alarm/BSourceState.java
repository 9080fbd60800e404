// Stand-in for the station framework's alarm source state.
package javax.baja.alarm;

import javax.baja.sys.BFrozenEnum;

public final class BSourceState extends BFrozenEnum
{
  public static final int NORMAL = 0;
  public static final int OFFNORMAL = 1;
  public static final int FAULT = 2;
  public static final int ALERT = 3;

  public static final BSourceState normal = new BSourceState(NORMAL);
  public static final BSourceState offnormal = new BSourceState(OFFNORMAL);
  public static final BSourceState fault = new BSourceState(FAULT);
  public static final BSourceState alert = new BSourceState(ALERT);

  private BSourceState(int ordinal) { super(ordinal); }
}

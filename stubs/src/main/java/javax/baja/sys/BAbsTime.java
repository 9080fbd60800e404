// Stand-in for the station framework's absolute time value (milliseconds since the epoch).
package javax.baja.sys;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class BAbsTime extends BValue
{
  public static final BAbsTime NULL = new BAbsTime(0L);

  public static BAbsTime now() { return new BAbsTime(System.currentTimeMillis()); }

  public static BAbsTime make(long millis) { return millis == 0L ? NULL : new BAbsTime(millis); }

  /**
   * Only the milliseconds are kept here, while the real BAbsTime also carries a time zone.
   */
  private BAbsTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }

  public boolean isNull() { return millis == 0L; }

  @Override
  public boolean equals(Object o) { return o instanceof BAbsTime && ((BAbsTime)o).millis == millis; }

  @Override
  public int hashCode() { return Long.hashCode(millis); }

  @Override
  public String toString()
  {
    return isNull() ? "null" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
  }

  private final long millis;
}

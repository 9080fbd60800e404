// Stand-in for the station framework's status value: a set of bits.
package javax.baja.status;

import javax.baja.sys.BValue;

public final class BStatus extends BValue
{
  public static final int DISABLED = 1;
  public static final int FAULT = 2;
  public static final int DOWN = 4;
  public static final int STALE = 16;
  public static final int NULL = 64;

  public static final BStatus ok = new BStatus(0);
  public static final BStatus disabled = new BStatus(DISABLED);
  public static final BStatus fault = new BStatus(FAULT);
  public static final BStatus stale = new BStatus(STALE);
  public static final BStatus nullStatus = new BStatus(NULL);

  public static BStatus make(int bits) { return bits == 0 ? ok : new BStatus(bits); }

  public static BStatus makeFault(BStatus status, boolean on) { return make(status.bits, FAULT, on); }

  public static BStatus makeDisabled(BStatus status, boolean on) { return make(status.bits, DISABLED, on); }

  public static BStatus makeDown(BStatus status, boolean on) { return make(status.bits, DOWN, on); }

  private static BStatus make(int bits, int bit, boolean on) { return make(on ? bits | bit : bits & ~bit); }

  private BStatus(int bits) { this.bits = bits; }

  public int getBits() { return bits; }

  public boolean isFault() { return (bits & FAULT) != 0; }

  public boolean isDisabled() { return (bits & DISABLED) != 0; }

  public boolean isDown() { return (bits & DOWN) != 0; }

  @Override
  public boolean equals(Object o) { return o instanceof BStatus && ((BStatus)o).bits == bits; }

  @Override
  public int hashCode() { return bits; }

  @Override
  public String toString()
  {
    if (bits == 0) return "{ok}";
    StringBuilder text = new StringBuilder();
    // Bit 128, which the real BStatus defines as the unacked-alarm bit, is never printed by this
    // stub.
    String[] names = { "disabled", "fault", "down", "alarm", "stale", "overridden", "null" };
    for (int i = 0; i < names.length; i++)
    {
      if ((bits & (1 << i)) != 0) text.append(text.length() == 0 ? "{" : ",").append(names[i]);
    }
    return text.append('}').toString();
  }

  private final int bits;
}

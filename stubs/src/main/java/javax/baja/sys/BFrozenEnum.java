// Stand-in for the station framework's frozen enum: the range is the class's own public static final
// instances, each tagged with its field name.
package javax.baja.sys;

public abstract class BFrozenEnum extends BValue
{
  protected BFrozenEnum(int ordinal) { this.ordinal = ordinal; }

  public int getOrdinal() { return ordinal; }

  public String getTag()
  {
    for (BFrozenEnum e : getRange().values())
    {
      if (e == this) return e.tag;
    }
    return String.valueOf(ordinal);
  }

  public BEnumRange getRange() { return BEnumRange.of(getClass()); }

  @Override
  public String toString() { return getTag(); }

  final int ordinal;
  String tag;
}

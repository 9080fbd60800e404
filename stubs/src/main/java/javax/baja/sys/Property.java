// Stand-in for the station framework's property slot.
package javax.baja.sys;

public final class Property extends Slot
{
  Property(String name, int flags, Object defaultValue, BFacets facets)
  {
    super(name, flags, facets);
    this.defaultValue = defaultValue;
  }

  /** The type of the slot's value. */
  public Type getType()
  {
    return defaultValue instanceof BValue ? ((BValue)defaultValue).getType() : Sys.loadType(defaultValue.getClass());
  }

  final Object defaultValue;
}

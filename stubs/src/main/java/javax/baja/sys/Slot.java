// Stand-in for the station framework's slot: a named property, action or topic of a component.
package javax.baja.sys;

public abstract class Slot
{
  Slot(String name, int flags, BFacets facets)
  {
    this.name = name;
    this.flags = flags;
    this.facets = facets;
  }

  public String getName() { return name; }

  @Override
  public String toString() { return name; }

  volatile String name;
  final int flags;
  final BFacets facets;
}

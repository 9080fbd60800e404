// Stand-in for the station framework's action slot: invoke calls the component's do<Name> method.
package javax.baja.sys;

public final class Action extends Slot
{
  Action(int flags, BValue parameterDefault, BFacets facets)
  {
    super(null, flags, facets);
    this.parameterDefault = parameterDefault;
  }

  final BValue parameterDefault;
}

// Stand-in for the station framework's topic slot: fired events travel along its links.
package javax.baja.sys;

public final class Topic extends Slot
{
  Topic(int flags, BFacets facets) { super(null, flags, facets); }
}

// Stand-in for the station framework's value base class: anything a slot can hold.
package javax.baja.sys;

public abstract class BValue
{
  public Type getType() { return Sys.loadType(getClass()); }
}

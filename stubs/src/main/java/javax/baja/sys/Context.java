// Stand-in for the station framework's call context; the module only ever passes null.
package javax.baja.sys;

public interface Context
{
}

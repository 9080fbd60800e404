// Stand-in for the station framework's service base: enabled, status and faultCause slots, and
// registration with the station while running so that Sys.getService finds it.
package javax.baja.sys;

import javax.baja.status.BStatus;

public abstract class BAbstractService extends BComponent
{
  public static final Property enabled = newProperty(0, true, null);
  public static final Property status = newProperty(Flags.READONLY, BStatus.ok, null);
  public static final Property faultCause = newProperty(Flags.READONLY, "", null);

  public BStatus getStatus() { return (BStatus)get(status); }

  public String getFaultCause() { return getString(faultCause); }

  public abstract Type[] getServiceTypes();

  @Override
  public void started() throws Exception { Sys.SERVICES.add(this); }

  @Override
  public void stopped() throws Exception { Sys.SERVICES.remove(this); }

  public void configOk()
  {
    set(status, BStatus.ok, null);
    setString(faultCause, "", null);
  }

  public void configFail(String cause)
  {
    set(status, BStatus.fault, null);
    setString(faultCause, cause, null);
  }
}

// Stand-in for the station framework's system entry point: types, the running station, its home
// folder, its services and its licence manager.
package javax.baja.sys;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.license.LicenseManager;

public final class Sys
{
  /** The system property that names the station home folder; the working folder when unset. */
  public static final String STATION_HOME_PROPERTY = "station.home";

  public static Type loadType(Class<?> cls)
  {
    Type type = TYPES.get(cls);
    if (type == null)
    {
      type = new Type(cls);
      TYPES.put(cls, type);
    }
    return type;
  }

  public static BStation getStation() { return station; }

  public static File getStationHome() { return new File(System.getProperty(STATION_HOME_PROPERTY, System.getProperty("user.dir"))); }

  public static LicenseManager getLicenseManager() { return LICENSE_MANAGER; }

  /** The running service of that type (by its service types or its own type), or null. */
  public static BComponent getService(Type type)
  {
    for (BAbstractService service : SERVICES)
    {
      if (service.getType().is(type)) return service;
      for (Type serviceType : service.getServiceTypes())
      {
        if (serviceType.is(type)) return service;
      }
    }
    return null;
  }

  private Sys() {}

  static volatile BStation station;
  static final List<BAbstractService> SERVICES = new CopyOnWriteArrayList<BAbstractService>();
  private static final Map<Class<?>, Type> TYPES = new ConcurrentHashMap<Class<?>, Type>();
  private static final LicenseManager LICENSE_MANAGER = new LicenseManager();
}

// Stand-in for the station that hosts the module: a root component holding Services (with the host's
// own AlarmService and CertManagerService) and Drivers. start() starts every component, parent first,
// then calls atSteadyState(); stop() calls stopped() everywhere. main() is the start command.
package javax.baja.sys;

import java.security.Security;
import java.util.logging.Level;

import javax.baja.alarm.BAlarmService;
import javax.baja.driver.BDriverContainer;
import javax.baja.status.BStatus;
import javax.baja.util.BServiceContainer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.tridium.platcrypto.core.BCertManagerService;

public class BStation extends BComponent
{
  public BStation(String stationName)
  {
    this.stationName = stationName;
    BServiceContainer services = new BServiceContainer();
    services.add("AlarmService", new BAlarmService());
    services.add("CertManagerService", new BCertManagerService());
    add("Services", services);
    add("Drivers", new BDriverContainer());
  }

  public String getStationName() { return stationName; }

  public BServiceContainer getServices() { return (BServiceContainer)get("Services"); }

  public BDriverContainer getDrivers() { return (BDriverContainer)get("Drivers"); }

  public boolean isSteadyState() { return steady; }

  /** Starts the station: parent first, then children, then atSteadyState everywhere. */
  public void start()
  {
    Sys.station = this;
    // The platform registers BouncyCastle as "BC".
    if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
    startTree();
    steady = true;
    steadyTree();
  }

  public void stop()
  {
    steady = false;
    stopTree();
  }

  /** The component tree with each status and faultCause. */
  public String dump()
  {
    StringBuilder text = new StringBuilder();
    dump(this, "", text);
    return text.toString();
  }

  private static void dump(BComponent component, String indent, StringBuilder text)
  {
    text.append(indent).append(component.getParent() == null ? "station:" + ((BStation)component).stationName : component.getName())
        .append(" (").append(component.getType().getTypeName()).append(")");
    BValue status = component.get("status");
    if (status instanceof BStatus) text.append(" status=").append(status);
    BValue cause = component.get("faultCause");
    if (cause != null && !cause.toString().isEmpty()) text.append(" faultCause=\"").append(cause).append('"');
    text.append('\n');
    for (BComponent child : component.getChildComponents()) dump(child, indent + "  ", text);
  }

  /**
   * Builds, starts and runs a station until the process is stopped. Each argument places a component
   * as a saved station would hold it: "Services/OssMqttService=solutions...BOssMqttService".
   */
  public static void main(String[] args) throws Exception
  {
    final BStation station = new BStation(System.getProperty("station.name", "station"));
    for (String arg : args)
    {
      String path = arg.substring(0, arg.indexOf('='));
      BComponent container = station;
      String[] names = path.split("/");
      for (int i = 0; i < names.length - 1; i++) container = (BComponent)container.get(names[i]);
      container.add(names[names.length - 1], (BValue)Class.forName(arg.substring(arg.indexOf('=') + 1)).newInstance());
    }
    Runtime.getRuntime().addShutdownHook(new Thread()
    {
      @Override
      public void run()
      {
        station.stop();
        System.out.println("Station stopped");
      }
    });
    station.start();
    System.out.print(station.dump());
    LOG.log(Level.INFO, "Station running at steady state; stop it with Ctrl-C");
    Thread.currentThread().join();
  }

  private final String stationName;
  private volatile boolean steady;
}

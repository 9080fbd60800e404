// Stand-in for the station's own alarm service: keeps the routed records in order and logs each one.
package javax.baja.alarm;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAlarmService extends BAbstractService
{
  public static final Type TYPE = Sys.loadType(BAlarmService.class);

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  public void routeAlarm(BAlarmRecord record)
  {
    synchronized (records)
    {
      records.add(record);
    }
    Logger.getLogger("alarm").info("Alarm routed: " + record);
  }

  /** The routed records, oldest first. */
  public List<BAlarmRecord> getRecords()
  {
    synchronized (records)
    {
      return new ArrayList<BAlarmRecord>(records);
    }
  }

  private final List<BAlarmRecord> records = new ArrayList<BAlarmRecord>();
}

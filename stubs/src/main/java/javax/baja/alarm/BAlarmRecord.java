// Stand-in for the station framework's alarm record: what the module sets, and when it was made.
package javax.baja.alarm;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;

public class BAlarmRecord extends BValue
{
  public BAbsTime getTimestamp() { return timestamp; }

  public BOrdList getSource() { return source; }

  public void setSource(BOrdList source) { this.source = source; }

  public String getAlarmClass() { return alarmClass; }

  public void setAlarmClass(String alarmClass) { this.alarmClass = alarmClass; }

  public BSourceState getAlarmTransition() { return alarmTransition; }

  public void setAlarmTransition(BSourceState alarmTransition) { this.alarmTransition = alarmTransition; }

  public BSourceState getSourceState() { return sourceState; }

  public void setSourceState(BSourceState sourceState) { this.sourceState = sourceState; }

  public boolean getAckRequired() { return ackRequired; }

  public void setAckRequired(boolean ackRequired) { this.ackRequired = ackRequired; }

  public BFacets getAlarmData() { return alarmData; }

  public void setAlarmData(BFacets alarmData) { this.alarmData = alarmData; }

  @Override
  public String toString()
  {
    return timestamp + " " + source + " class=" + alarmClass + " transition=" + alarmTransition + " state=" + sourceState
        + " ackRequired=" + ackRequired + " data=" + alarmData;
  }

  /**
   * The time is read once, when the record is constructed. This stub has no setter for it, whereas
   * the framework's alarm record lets its timestamp be set like its other properties.
   */
  private final BAbsTime timestamp = BAbsTime.now();
  private BOrdList source;
  private String alarmClass;
  private BSourceState alarmTransition;
  private BSourceState sourceState;
  private boolean ackRequired;
  private BFacets alarmData;
}

/*
 * Keeps running publish statistics as properties of this component. newPublishMessage takes one
 * outgoing message and adds its payload length to the count and the total bytes. It then updates
 * the smallest and largest size and the last publish time, and recomputes both rates as averages
 * over the whole time since startTime. doReset, run through the reset action, puts every property
 * back to its starting value and restarts the clock, so later rates count only messages sent after
 * the reset.
 */
package solutions.onesight.ossEasyMqtt.mqtt;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;

import org.eclipse.paho.client.mqttv3.MqttMessage;

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "startTime",
    type = "BAbsTime",
    defaultValue = "BAbsTime.now()",
    flags = 65537,
    facets = {@Facet(name = "BFacets.SHOW_SECONDS", value = "BBoolean.make(true)")}
  ),
  @NiagaraProperty(
    name = "lastPublishTime",
    type = "BAbsTime",
    defaultValue = "BAbsTime.NULL",
    flags = 65537,
    facets = {@Facet(name = "BFacets.SHOW_SECONDS", value = "BBoolean.make(true)")}
  ),
  @NiagaraProperty(
    name = "publishMessageCount",
    type = "double",
    defaultValue = "0.0",
    flags = 65537,
    facets = {@Facet(name = "BFacets.FIELD_WIDTH", value = "BInteger.make(25)"), @Facet("BFacets.makeNumeric( 0 )")}
  ),
  @NiagaraProperty(
    name = "publishMessageRate",
    type = "double",
    defaultValue = "0.0",
    flags = 65537,
    facets = {
      @Facet(name = "BFacets.FIELD_WIDTH", value = "BInteger.make(25)"),
      @Facet(
        "BFacets.make( BFacets.UNITS, BUnit.make( \"messageRate\", \"messages/second\", BDimension.NULL ) )"
      )
    }
  ),
  @NiagaraProperty(
    name = "publishTotalBytes",
    type = "double",
    defaultValue = "0.0",
    flags = 65537,
    facets = {
      @Facet(name = "BFacets.FIELD_WIDTH", value = "BInteger.make(25)"),
      @Facet("BFacets.makeNumeric( BUnit.make( \"bytes\", \"bytes\", BDimension.NULL ), 0 )")
    }
  ),
  @NiagaraProperty(
    name = "publishDataRate",
    type = "double",
    defaultValue = "0.0",
    flags = 65537,
    facets = {
      @Facet(name = "BFacets.FIELD_WIDTH", value = "BInteger.make(25)"),
      @Facet(
        "BFacets.make( BFacets.UNITS, BUnit.make( \"dataRate\", \"bytes/second\", BDimension.NULL ) )"
      )
    }
  ),
  @NiagaraProperty(
    name = "publishMinSize",
    type = "int",
    defaultValue = "-1",
    flags = 65537,
    facets = {
      @Facet(name = "BFacets.FIELD_WIDTH", value = "BInteger.make(25)"),
      @Facet("BFacets.make( BFacets.UNITS, BUnit.make( \"bytes\", \"bytes\", BDimension.NULL ) )")
    }
  ),
  @NiagaraProperty(
    name = "publishMaxSize",
    type = "int",
    defaultValue = "0",
    flags = 65537,
    facets = {
      @Facet(name = "BFacets.FIELD_WIDTH", value = "BInteger.make(25)"),
      @Facet("BFacets.make( BFacets.UNITS, BUnit.make( \"bytes\", \"bytes\", BDimension.NULL ) )")
    }
  )
})
@NiagaraAction(name = "reset")
public class BPublishStatistics extends BComponent {
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
public static final Property startTime = newProperty(65537, BAbsTime.now(), BFacets.make(BFacets.SHOW_SECONDS, BBoolean.make(true)));
public BAbsTime getStartTime() { return (BAbsTime)get(startTime); }
public void setStartTime(BAbsTime v) { set(startTime, v, null); }

// Holds BAbsTime.NULL until the first message is recorded, and again after a reset.
public static final Property lastPublishTime = newProperty(65537, BAbsTime.NULL, BFacets.make(BFacets.SHOW_SECONDS, BBoolean.make(true)));
public BAbsTime getLastPublishTime() { return (BAbsTime)get(lastPublishTime); }
public void setLastPublishTime(BAbsTime v) { set(lastPublishTime, v, null); }

// The count is kept as a double, so dividing it by the whole-second span in newPublishMessage
// gives a fractional rate such as 2.5 rather than a truncated one.
public static final Property publishMessageCount = newProperty(65537, 0.0, BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)), BFacets.makeNumeric(0)));
public double getPublishMessageCount() { return getDouble(publishMessageCount); }
public void setPublishMessageCount(double v) { setDouble(publishMessageCount, v, null); }

// This is an average over the whole window since startTime, not a recent rate, so a burst after a
// long idle period raises it only slightly.
public static final Property publishMessageRate = newProperty(65537, 0.0, BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)), BFacets.make(BFacets.UNITS, BUnit.make( "messageRate", "messages/second", BDimension.NULL ) )));
public double getPublishMessageRate() { return getDouble(publishMessageRate); }
public void setPublishMessageRate(double v) { setDouble(publishMessageRate, v, null); }

public static final Property publishTotalBytes = newProperty(65537, 0.0, BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)), BFacets.makeNumeric( BUnit.make( "bytes", "bytes", BDimension.NULL ), 0 )));
public double getPublishTotalBytes() { return getDouble(publishTotalBytes); }
public void setPublishTotalBytes(double v) { setDouble(publishTotalBytes, v, null); }

public static final Property publishDataRate = newProperty(65537, 0.0, BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)), BFacets.make(BFacets.UNITS, BUnit.make( "dataRate", "bytes/second", BDimension.NULL ) )));
public double getPublishDataRate() { return getDouble(publishDataRate); }
public void setPublishDataRate(double v) { setDouble(publishDataRate, v, null); }

// -1 marks "no message seen yet". newPublishMessage replaces any negative value with the first
// size, so a first payload of zero bytes still gives a minimum of 0.
public static final Property publishMinSize = newProperty(65537, -1, BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)), BFacets.make(BFacets.UNITS, BUnit.make( "bytes", "bytes", BDimension.NULL ) )));
public int getPublishMinSize() { return getInt(publishMinSize); }
public void setPublishMinSize(int v) { setInt(publishMinSize, v, null); }

// Starts at 0, so an empty payload never raises it, and the first non-empty message always does.
public static final Property publishMaxSize = newProperty(65537, 0, BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)), BFacets.make(BFacets.UNITS, BUnit.make( "bytes", "bytes", BDimension.NULL ) )));
public int getPublishMaxSize() { return getInt(publishMaxSize); }
public void setPublishMaxSize(int v) { setInt(publishMaxSize, v, null); }

// Invoking this action runs doReset.
public static final Action reset = newAction(0, null);
public void reset() { invoke(reset, null, null); }

//@ Generated Code

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BPublishStatistics.class);
/*- ------------ END BAJA AUTO GENERATED CODE -------------- -*/
    
 // Method to handle new messages being published
    public void newPublishMessage(MqttMessage message) {
        // Only payload bytes are counted: the topic and the protocol overhead are not included in
        // the size, the totals or the data rate.
        int size = message.getPayload().length;

        // Update total messages and bytes
        setPublishMessageCount(getPublishMessageCount() + 1);
        // The total is a double, so it keeps growing past the int range that a single size can
        // hold.
        setPublishTotalBytes(getPublishTotalBytes() + size);
        setLastPublishTime(BAbsTime.now());

        // Update min and max message sizes
        if(getPublishMinSize() < 0) {
            setPublishMinSize(size);
        } else if (size < getPublishMinSize()) {
            setPublishMinSize(size);
        }
        // Strictly greater, so a message equal to the current maximum changes nothing.
        if (size > getPublishMaxSize()) {
            setPublishMaxSize(size);
        }

        // Calculate rates
        long seconds = ((System.currentTimeMillis() - getStartTime().getMillis())/1000);
        // Under one whole second, or if the clock is behind startTime, seconds is 0 or negative.
        // Both rates are then set to 0 instead of being divided, which avoids an infinite or
        // negative rate.
        if(seconds > 0) {
            setPublishMessageRate(getPublishMessageCount() / seconds); // messages per second
            setPublishDataRate(getPublishTotalBytes() / seconds);      // bytes per second
        } else {
            setPublishMessageRate(0d); // messages per second
            setPublishDataRate(0d);      // bytes per second
        }       
        
    }
    
    // Method To reset BPublishStatistics
    
    public void doReset() {
        // Min goes back to -1 so the next message sets it fresh, and startTime moves to now so the
        // next rates are measured from the reset.
        setPublishMessageCount(0);
        setPublishMessageRate(0);
        setPublishTotalBytes(0);
        setStartTime(BAbsTime.now());
        setLastPublishTime(BAbsTime.NULL);
        setPublishDataRate(0);
        setPublishMinSize(-1);
        setPublishMaxSize(0);
    }
    
    // Loads the statistics icon from the module's resources, the same icon the subscribe
    // statistics use.
    public BIcon getIcon() {
        return BIcon.make("module://ossEasyMqtt/icons/statistics.png");
    }
}

/*
 * Keeps running statistics on received messages as properties of this component.
 * newSubscribeMessage takes one incoming message and adds its payload length to the count and the
 * total bytes. It then updates the smallest and largest size and the last receive time, and
 * recomputes both rates as averages since startTime. updateQueueSize keeps only the largest queue
 * length reported to it. doReset, run through the reset action, returns every property, including
 * that queue high-water mark, to its starting value and restarts the clock.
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
    name = "lastReceiveTime",
    type = "BAbsTime",
    defaultValue = "BAbsTime.NULL",
    flags = 65537,
    facets = {@Facet(name = "BFacets.SHOW_SECONDS", value = "BBoolean.make(true)")}
  ),
  @NiagaraProperty(
    name = "receiveMessageCount",
    type = "double",
    defaultValue = "0.0",
    flags = 65537,
    facets = {@Facet(name = "BFacets.FIELD_WIDTH", value = "BInteger.make(25)"), @Facet("BFacets.makeNumeric( 0 )")}
  ),
  @NiagaraProperty(
    name = "receiveMessageRate",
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
    name = "receiveTotalBytes",
    type = "double",
    defaultValue = "0.0",
    flags = 65537,
    facets = {
      @Facet(name = "BFacets.FIELD_WIDTH", value = "BInteger.make(25)"),
      @Facet("BFacets.makeNumeric( BUnit.make( \"bytes\", \"bytes\", BDimension.NULL ), 0 )")
    }
  ),
  @NiagaraProperty(
    name = "receiveDataRate",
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
    name = "receiveMinSize",
    type = "int",
    defaultValue = "-1",
    flags = 65537,
    facets = {
      @Facet(name = "BFacets.FIELD_WIDTH", value = "BInteger.make(25)"),
      @Facet("BFacets.make( BFacets.UNITS, BUnit.make( \"bytes\", \"bytes\", BDimension.NULL ) )")
    }
  ),
  @NiagaraProperty(
    name = "receiveMaxSize",
    type = "int",
    defaultValue = "0",
    flags = 65537,
    facets = {
      @Facet(name = "BFacets.FIELD_WIDTH", value = "BInteger.make(25)"),
      @Facet("BFacets.make( BFacets.UNITS, BUnit.make( \"bytes\", \"bytes\", BDimension.NULL ) )")
    }
  ),
  @NiagaraProperty(name = "maxReceiveQueueSize", type = "int", defaultValue = "0", flags = 65541)
})
@NiagaraAction(name = "reset")
public class BSubscribeStatistics extends BComponent {
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
public static final Property startTime = newProperty(65537, BAbsTime.now(), BFacets.make(BFacets.SHOW_SECONDS, BBoolean.make(true)));
public BAbsTime getStartTime() { return (BAbsTime)get(startTime); }
public void setStartTime(BAbsTime v) { set(startTime, v, null); }

// Holds BAbsTime.NULL until the first message arrives, and again after a reset.
public static final Property lastReceiveTime = newProperty(65537, BAbsTime.NULL, BFacets.make(BFacets.SHOW_SECONDS, BBoolean.make(true)));
public BAbsTime getLastReceiveTime() { return (BAbsTime)get(lastReceiveTime); }
public void setLastReceiveTime(BAbsTime v) { set(lastReceiveTime, v, null); }

// The count is a double, so the rate divisions below give fractional results rather than truncated
// ones.
public static final Property receiveMessageCount = newProperty(65537, 0.0, BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)), BFacets.makeNumeric(0)));
public double getReceiveMessageCount() { return getDouble(receiveMessageCount); }
public void setReceiveMessageCount(double v) { setDouble(receiveMessageCount, v, null); }

// This is an average over the whole window since startTime, not a recent rate, so a burst after a
// long idle period raises it only slightly.
public static final Property receiveMessageRate = newProperty(65537, 0.0, BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)), BFacets.make(BFacets.UNITS, BUnit.make( "messageRate", "messages/second", BDimension.NULL ) )));
public double getReceiveMessageRate() { return getDouble(receiveMessageRate); }
public void setReceiveMessageRate(double v) { setDouble(receiveMessageRate, v, null); }

public static final Property receiveTotalBytes = newProperty(65537, 0.0, BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)), BFacets.makeNumeric( BUnit.make( "bytes", "bytes", BDimension.NULL ), 0 )));
public double getReceiveTotalBytes() { return getDouble(receiveTotalBytes); }
public void setReceiveTotalBytes(double v) { setDouble(receiveTotalBytes, v, null); }

public static final Property receiveDataRate = newProperty(65537, 0.0, BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)), BFacets.make(BFacets.UNITS, BUnit.make( "dataRate", "bytes/second", BDimension.NULL ) )));
public double getReceiveDataRate() { return getDouble(receiveDataRate); }
public void setReceiveDataRate(double v) { setDouble(receiveDataRate, v, null); }

// -1 marks "no message received yet". newSubscribeMessage replaces any negative value with the
// first size, even if that size is 0.
public static final Property receiveMinSize = newProperty(65537, -1, BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)), BFacets.make(BFacets.UNITS, BUnit.make( "bytes", "bytes", BDimension.NULL ) )));
public int getReceiveMinSize() { return getInt(receiveMinSize); }
public void setReceiveMinSize(int v) { setInt(receiveMinSize, v, null); }

// Starts at 0, so an empty payload never raises it, and the first non-empty message always does.
public static final Property receiveMaxSize = newProperty(65537, 0, BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)), BFacets.make(BFacets.UNITS, BUnit.make( "bytes", "bytes", BDimension.NULL ) )));
public int getReceiveMaxSize() { return getInt(receiveMaxSize); }
public void setReceiveMaxSize(int v) { setInt(receiveMaxSize, v, null); }

// This is a high-water mark: it only rises through updateQueueSize and goes back to 0 only on
// reset. It carries different flags from the other properties and has no units facet.
public static final Property maxReceiveQueueSize = newProperty(65541, 0, null);
public int getMaxReceiveQueueSize() { return getInt(maxReceiveQueueSize); }
public void setMaxReceiveQueueSize(int v) { setInt(maxReceiveQueueSize, v, null); }

// Invoking this action runs doReset.
public static final Action reset = newAction(0, null);
public void reset() { invoke(reset, null, null); }

//@ Generated Code

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BSubscribeStatistics.class);
/*- ------------ END BAJA AUTO GENERATED CODE -------------- -*/

    // Method to handle new messages being received
    public void newSubscribeMessage(MqttMessage message) {
        // Only payload bytes are counted: the topic and protocol overhead are not included in the
        // size, the totals or the data rate.
        int size = message.getPayload().length;

        // Update total messages and bytes
        setReceiveMessageCount(getReceiveMessageCount() + 1);
        // The running total is a double, so it keeps growing past the int range of a single size.
        setReceiveTotalBytes(getReceiveTotalBytes() + size);
        setLastReceiveTime(BAbsTime.now());

        // Update min and max message sizes
        if (getReceiveMinSize() < 0) {
            setReceiveMinSize(size);
        } else if (size < getReceiveMinSize()) {
            setReceiveMinSize(size);
        }
        // Strictly greater, so equal sizes leave the maximum unchanged.
        if (size > getReceiveMaxSize()) {
            setReceiveMaxSize(size);
        }

        // Calculate rates
        long seconds = ((System.currentTimeMillis() - getStartTime().getMillis()) / 1000);
        // With zero or negative seconds (under one second since start, or the clock behind
        // startTime), both rates are set to 0 rather than divided. This avoids an infinite or
        // negative value.
        if (seconds > 0) {
            setReceiveMessageRate(getReceiveMessageCount() / seconds);  // messages per second
            setReceiveDataRate(getReceiveTotalBytes() / seconds);       // bytes per second
        } else {
            setReceiveMessageRate(0d);                                // messages per second
            setReceiveDataRate(0d);                                   // bytes per second
        }
    }
    
    // Callers can report the current queue length as often as they like. Only a new peak is
    // written, so the property holds the largest length seen since the last reset; for example,
    // reports of 3, 7 and 5 leave it at 7.
    public void updateQueueSize(int newQueueSize) {
        if (newQueueSize > getMaxReceiveQueueSize() ) {
            setMaxReceiveQueueSize(newQueueSize);
        }
    }

    // Clears the queue peak along with the message figures. startTime moves to now, so later rates
    // cover only messages received after the reset.
    public void doReset() {
        setReceiveMessageCount(0);
        setReceiveMessageRate(0);
        setReceiveTotalBytes(0);
        setStartTime(BAbsTime.now());
        setLastReceiveTime(BAbsTime.NULL);
        setReceiveDataRate(0);
        setReceiveMinSize(-1);
        setReceiveMaxSize(0);
        setMaxReceiveQueueSize(0);
    }

    // Shares the statistics icon with the publish statistics.
    public BIcon getIcon() {
        return BIcon.make("module://ossEasyMqtt/icons/statistics.png");
    }
}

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
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Broker Statistics
 */
@NiagaraType
@NiagaraProperties( {
  // Slot values are written only by update(), which copies them from the private fields below. The
  // min size slots default to -1 to match the "no message yet" value of those fields, and the max
  // size slots default to 0, so a fresh component shows the same values as a reset one.
  @NiagaraProperty(
    name = "startTime",
    type = "BAbsTime",
    defaultValue = "BAbsTime.NULL",
    flags = 65537,
    facets = { @Facet( name = "BFacets.SHOW_SECONDS", value = "BBoolean.make( true )" ) }
  ),
  @NiagaraProperty(
    name = "lastPublishTime",
    type = "BAbsTime",
    defaultValue = "BAbsTime.NULL",
    flags = 65537,
    facets = { @Facet( name = "BFacets.SHOW_SECONDS", value = "BBoolean.make( true )" ) }
  ),
  @NiagaraProperty(
    name = "publishMessageCount",
    type = "double",
    defaultValue = "0.0",
    flags = 65541,
    facets = {
      @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make( 25 )" ),
      @Facet( value = "BFacets.makeNumeric( 0 )" )
    }),
  @NiagaraProperty(
    name = "publishMessageRate",
    type = "double",
    defaultValue = "0.0",
    flags = 65541,
    facets = {
      @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make( 25 )" ),
      @Facet( value = "BFacets.make( BFacets.UNITS, BUnit.make( \"messageRate\", \"messages/second\", BDimension.NULL ) )" )
    }),
  @NiagaraProperty(
    name = "publishTotalBytes",
    type = "double",
    defaultValue = "0.0",
    flags = 65541,
    facets = {
      @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make( 25 )" ),
      @Facet( value = "BFacets.makeNumeric( BUnit.make( \"bytes\", \"bytes\", BDimension.NULL ), 0 )" )
    }),
  @NiagaraProperty(
    name = "publishDataRate",
    type = "double",
    defaultValue = "0.0",
    flags = 65541,
    facets = {
      @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make( 25 )" ),
      @Facet( value = "BFacets.make( BFacets.UNITS, BUnit.make( \"dataRate\", \"bytes/second\", BDimension.NULL ) )" )
    }),
  @NiagaraProperty(
    name = "publishMinSize",
    type = "long",
    defaultValue = "-1",
    flags = 65541,
    facets = {
      @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make( 25 )" ),
      @Facet( value = "BFacets.make( BFacets.UNITS, BUnit.make( \"bytes\", \"bytes\", BDimension.NULL ) )" )
    }),
  @NiagaraProperty(
    name = "publishMaxSize",
    type = "long",
    defaultValue = "0",
    flags = 65541,
    facets = {
      @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make( 25 )" ),
      @Facet( value = "BFacets.make( BFacets.UNITS, BUnit.make( \"bytes\", \"bytes\", BDimension.NULL ) )" )
    }),
  @NiagaraProperty(
    name = "lastReceiveTime",
    type = "BAbsTime",
    defaultValue = "BAbsTime.NULL",
    flags = 65537,
    facets = { @Facet( name = "BFacets.SHOW_SECONDS", value = "BBoolean.make( true )" ) }
  ),
  @NiagaraProperty(
    name = "receiveMessageCount",
    type = "double",
    defaultValue = "0.0",
    flags = 65541,
    facets = {
      @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make( 25 )" ),
      @Facet( value = "BFacets.makeNumeric( 0 )" )
    }),
  @NiagaraProperty(
    name = "receiveMessageRate",
    type = "double",
    defaultValue = "0.0",
    flags = 65541,
    facets = {
      @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make( 25 )" ),
      @Facet( value = "BFacets.make( BFacets.UNITS, BUnit.make( \"messageRate\", \"messages/second\", BDimension.NULL ) )" )
    }),
  @NiagaraProperty(
    name = "receiveTotalBytes",
    type = "double",
    defaultValue = "0.0",
    flags = 65541,
    facets = {
      @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make( 25 )" ),
      @Facet( value = "BFacets.makeNumeric( BUnit.make( \"bytes\", \"bytes\", BDimension.NULL ), 0 )" )
    }),
  @NiagaraProperty(
    name = "receiveDataRate",
    type = "double",
    defaultValue = "0.0",
    flags = 65541,
    facets = {
      @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make( 25 )" ),
      @Facet( value = "BFacets.make( BFacets.UNITS, BUnit.make( \"dataRate\", \"bytes/second\", BDimension.NULL ) )" )
    }),
  @NiagaraProperty(
    name = "receiveMinSize",
    type = "long",
    defaultValue = "-1",
    flags = 65541,
    facets = {
      @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make( 25 )" ),
      @Facet( value = "BFacets.make( BFacets.UNITS, BUnit.make( \"bytes\", \"bytes\", BDimension.NULL ) )" )
    }),
  @NiagaraProperty(
    name = "receiveMaxSize",
    type = "long",
    defaultValue = "0",
    flags = 65541,
    facets = {
      @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make( 25 )" ),
      @Facet( value = "BFacets.make( BFacets.UNITS, BUnit.make( \"bytes\", \"bytes\", BDimension.NULL ) )" )
    }),
  @NiagaraProperty(
    name = "maxPublishQueueSize",
    type = "long",
    defaultValue = "0",
    flags = 65541,
    facets = {
      @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make( 25 )" )
    }),
  @NiagaraProperty(
    name = "rxDropCount",
    type = "double",
    defaultValue = "0.0",
    flags = 65541,
    facets = {
      @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make( 25 )" ),
      @Facet( value = "BFacets.makeNumeric( 0 )" )
    }),
  @NiagaraProperty(
    name = "txDropCount",
    type = "double",
    defaultValue = "0.0",
    flags = 65541,
    facets = {
      @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make( 25 )" ),
      @Facet( value = "BFacets.makeNumeric( 0 )" )
    }),
  @NiagaraProperty(
    name = "txFailCount",
    type = "double",
    defaultValue = "0.0",
    flags = 65541,
    facets = {
      @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make( 25 )" ),
      @Facet( value = "BFacets.makeNumeric( 0 )" )
    })
})
@NiagaraAction(
  name = "reset"
)

public class BBrokerStatistics extends BComponent
{

  //region Property "startTime"

  /**
   * Slot for the {@code startTime} property.
   * @see #getStartTime
   * @see #setStartTime
   */
  public static final Property startTime = newProperty(
    65537, BAbsTime.NULL, BFacets.make( BFacets.SHOW_SECONDS, BBoolean.make( true ) ) );

  /**
   * Get the {@code startTime} property.
   * @see #startTime
   */
  public BAbsTime getStartTime() { return (BAbsTime)get( startTime ); }

  /**
   * Set the {@code startTime} property.
   * @see #startTime
   */
  public void setStartTime( BAbsTime v ) { set( startTime, v, null ); }

  //endregion Property "startTime"

  //region Property "lastPublishTime"

  /**
   * Slot for the {@code lastPublishTime} property.
   * @see #getLastPublishTime
   * @see #setLastPublishTime
   */
  public static final Property lastPublishTime = newProperty(
    65537, BAbsTime.NULL, BFacets.make( BFacets.SHOW_SECONDS, BBoolean.make( true ) ) );

  /**
   * Get the {@code lastPublishTime} property.
   * @see #lastPublishTime
   */
  public BAbsTime getLastPublishTime() { return (BAbsTime)get( lastPublishTime ); }

  /**
   * Set the {@code lastPublishTime} property.
   * @see #lastPublishTime
   */
  public void setLastPublishTime( BAbsTime v ) { set( lastPublishTime, v, null ); }

  //endregion Property "lastPublishTime"

  //region Property "publishMessageCount"

  /**
   * Slot for the {@code publishMessageCount} property.
   * @see #getPublishMessageCount
   * @see #setPublishMessageCount
   */
  public static final Property publishMessageCount = newProperty(65541, 0.0,
                                                                     BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)),
                                                                                  BFacets.makeNumeric(0)));

  /**
   * Get the {@code publishMessageCount} property.
   * @see #publishMessageCount
   */
  public double getPublishMessageCount() { return getDouble(publishMessageCount); }

  /**
   * Set the {@code publishMessageCount} property.
   * @see #publishMessageCount
   */
  public void setPublishMessageCount(double v) { setDouble(publishMessageCount, v, null); }

  //endregion Property "publishMessageCount"

  //region Property "publishMessageRate"

  /**
   * Slot for the {@code publishMessageRate} property.
   * @see #getPublishMessageRate
   * @see #setPublishMessageRate
   */
  public static final Property publishMessageRate = newProperty(65541, 0.0,
                                                                    BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)),
                                                                                 BFacets.make(BFacets.UNITS, BUnit.make("messageRate",
                                                                                                                        "messages/second",
                                                                                                                        BDimension.NULL))));

  /**
   * Get the {@code publishMessageRate} property.
   * @see #publishMessageRate
   */
  public double getPublishMessageRate() { return getDouble(publishMessageRate); }

  /**
   * Set the {@code publishMessageRate} property.
   * @see #publishMessageRate
   */
  public void setPublishMessageRate(double v) { setDouble(publishMessageRate, v, null); }

  //endregion Property "publishMessageRate"

  //region Property "publishTotalBytes"

  /**
   * Slot for the {@code publishTotalBytes} property.
   * @see #getPublishTotalBytes
   * @see #setPublishTotalBytes
   */
  public static final Property publishTotalBytes = newProperty(65541, 0.0,
                                                                   BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)),
                                                                                BFacets.makeNumeric(BUnit.make("bytes",
                                                                                                               "bytes",
                                                                                                               BDimension.NULL),
                                                                                                    0)));

  /**
   * Get the {@code publishTotalBytes} property.
   * @see #publishTotalBytes
   */
  public double getPublishTotalBytes() { return getDouble(publishTotalBytes); }

  /**
   * Set the {@code publishTotalBytes} property.
   * @see #publishTotalBytes
   */
  public void setPublishTotalBytes(double v) { setDouble(publishTotalBytes, v, null); }

  //endregion Property "publishTotalBytes"

  //region Property "publishDataRate"

  /**
   * Slot for the {@code publishDataRate} property.
   * @see #getPublishDataRate
   * @see #setPublishDataRate
   */
  public static final Property publishDataRate = newProperty(65541, 0.0,
                                                                 BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)),
                                                                              BFacets.make(BFacets.UNITS, BUnit.make("dataRate",
                                                                                                                     "bytes/second",
                                                                                                                     BDimension.NULL))));

  /**
   * Get the {@code publishDataRate} property.
   * @see #publishDataRate
   */
  public double getPublishDataRate() { return getDouble(publishDataRate); }

  /**
   * Set the {@code publishDataRate} property.
   * @see #publishDataRate
   */
  public void setPublishDataRate(double v) { setDouble(publishDataRate, v, null); }

  //endregion Property "publishDataRate"

  //region Property "publishMinSize"

  /**
   * Slot for the {@code publishMinSize} property.
   * @see #getPublishMinSize
   * @see #setPublishMinSize
   */
  public static final Property publishMinSize = newProperty(65541, -1L,
                                                                BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)),
                                                                             BFacets.make(BFacets.UNITS, BUnit.make("bytes",
                                                                                                                    "bytes",
                                                                                                                    BDimension.NULL))));

  /**
   * Get the {@code publishMinSize} property.
   * @see #publishMinSize
   */
  public long getPublishMinSize() { return getLong(publishMinSize); }

  /**
   * Set the {@code publishMinSize} property.
   * @see #publishMinSize
   */
  public void setPublishMinSize(long v) { setLong(publishMinSize, v, null); }

  //endregion Property "publishMinSize"

  //region Property "publishMaxSize"

  /**
   * Slot for the {@code publishMaxSize} property.
   * @see #getPublishMaxSize
   * @see #setPublishMaxSize
   */
  public static final Property publishMaxSize = newProperty(65541, 0L,
                                                                BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)),
                                                                             BFacets.make(BFacets.UNITS, BUnit.make("bytes",
                                                                                                                    "bytes",
                                                                                                                    BDimension.NULL))));

  /**
   * Get the {@code publishMaxSize} property.
   * @see #publishMaxSize
   */
  public long getPublishMaxSize() { return getLong(publishMaxSize); }

  /**
   * Set the {@code publishMaxSize} property.
   * @see #publishMaxSize
   */
  public void setPublishMaxSize(long v) { setLong(publishMaxSize, v, null); }

  //endregion Property "publishMaxSize"

  //region Property "lastReceiveTime"

  /**
   * Slot for the {@code lastReceiveTime} property.
   * @see #getLastReceiveTime
   * @see #setLastReceiveTime
   */
  public static final Property lastReceiveTime = newProperty(
    65537, BAbsTime.NULL, BFacets.make( BFacets.SHOW_SECONDS, BBoolean.make( true ) ) );

  /**
   * Get the {@code lastReceiveTime} property.
   * @see #lastReceiveTime
   */
  public BAbsTime getLastReceiveTime() { return (BAbsTime)get( lastReceiveTime ); }

  /**
   * Set the {@code lastReceiveTime} property.
   * @see #lastReceiveTime
   */
  public void setLastReceiveTime( BAbsTime v ) { set( lastReceiveTime, v, null ); }

  //endregion Property "lastReceiveTime"

  //region Property "receiveMessageCount"

  /**
   * Slot for the {@code receiveMessageCount} property.
   * @see #getReceiveMessageCount
   * @see #setReceiveMessageCount
   */
  public static final Property receiveMessageCount = newProperty(65541, 0.0,
                                                                     BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)),
                                                                                  BFacets.makeNumeric(0)));

  /**
   * Get the {@code receiveMessageCount} property.
   * @see #receiveMessageCount
   */
  public double getReceiveMessageCount() { return getDouble(receiveMessageCount); }

  /**
   * Set the {@code receiveMessageCount} property.
   * @see #receiveMessageCount
   */
  public void setReceiveMessageCount(double v) { setDouble(receiveMessageCount, v, null); }

  //endregion Property "receiveMessageCount"

  //region Property "receiveMessageRate"

  /**
   * Slot for the {@code receiveMessageRate} property.
   * @see #getReceiveMessageRate
   * @see #setReceiveMessageRate
   */
  public static final Property receiveMessageRate = newProperty(65541, 0.0,
                                                                    BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)),
                                                                                 BFacets.make(BFacets.UNITS, BUnit.make("messageRate",
                                                                                                                        "messages/second",
                                                                                                                        BDimension.NULL))));

  /**
   * Get the {@code receiveMessageRate} property.
   * @see #receiveMessageRate
   */
  public double getReceiveMessageRate() { return getDouble(receiveMessageRate); }

  /**
   * Set the {@code receiveMessageRate} property.
   * @see #receiveMessageRate
   */
  public void setReceiveMessageRate(double v) { setDouble(receiveMessageRate, v, null); }

  //endregion Property "receiveMessageRate"

  //region Property "receiveTotalBytes"

  /**
   * Slot for the {@code receiveTotalBytes} property.
   * @see #getReceiveTotalBytes
   * @see #setReceiveTotalBytes
   */
  public static final Property receiveTotalBytes = newProperty(65541, 0.0,
                                                                   BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)),
                                                                                BFacets.makeNumeric(BUnit.make("bytes",
                                                                                                               "bytes",
                                                                                                               BDimension.NULL),
                                                                                                    0)));

  /**
   * Get the {@code receiveTotalBytes} property.
   * @see #receiveTotalBytes
   */
  public double getReceiveTotalBytes() { return getDouble(receiveTotalBytes); }

  /**
   * Set the {@code receiveTotalBytes} property.
   * @see #receiveTotalBytes
   */
  public void setReceiveTotalBytes(double v) { setDouble(receiveTotalBytes, v, null); }

  //endregion Property "receiveTotalBytes"

  //region Property "receiveDataRate"

  /**
   * Slot for the {@code receiveDataRate} property.
   * @see #getReceiveDataRate
   * @see #setReceiveDataRate
   */
  public static final Property receiveDataRate = newProperty(65541, 0.0,
                                                                 BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)),
                                                                              BFacets.make(BFacets.UNITS, BUnit.make("dataRate",
                                                                                                                     "bytes/second",
                                                                                                                     BDimension.NULL))));

  /**
   * Get the {@code receiveDataRate} property.
   * @see #receiveDataRate
   */
  public double getReceiveDataRate() { return getDouble(receiveDataRate); }

  /**
   * Set the {@code receiveDataRate} property.
   * @see #receiveDataRate
   */
  public void setReceiveDataRate(double v) { setDouble(receiveDataRate, v, null); }

  //endregion Property "receiveDataRate"

  //region Property "receiveMinSize"

  /**
   * Slot for the {@code receiveMinSize} property.
   * @see #getReceiveMinSize
   * @see #setReceiveMinSize
   */
  public static final Property receiveMinSize = newProperty(65541, -1L,
                                                                BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)),
                                                                             BFacets.make(BFacets.UNITS, BUnit.make("bytes",
                                                                                                                    "bytes",
                                                                                                                    BDimension.NULL))));

  /**
   * Get the {@code receiveMinSize} property.
   * @see #receiveMinSize
   */
  public long getReceiveMinSize() { return getLong(receiveMinSize); }

  /**
   * Set the {@code receiveMinSize} property.
   * @see #receiveMinSize
   */
  public void setReceiveMinSize(long v) { setLong(receiveMinSize, v, null); }

  //endregion Property "receiveMinSize"

  //region Property "receiveMaxSize"

  /**
   * Slot for the {@code receiveMaxSize} property.
   * @see #getReceiveMaxSize
   * @see #setReceiveMaxSize
   */
  public static final Property receiveMaxSize = newProperty(65541, 0L,
                                                                BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)),
                                                                             BFacets.make(BFacets.UNITS, BUnit.make("bytes",
                                                                                                                    "bytes",
                                                                                                                    BDimension.NULL))));

  /**
   * Get the {@code receiveMaxSize} property.
   * @see #receiveMaxSize
   */
  public long getReceiveMaxSize() { return getLong(receiveMaxSize); }

  /**
   * Set the {@code receiveMaxSize} property.
   * @see #receiveMaxSize
   */
  public void setReceiveMaxSize(long v) { setLong(receiveMaxSize, v, null); }

  //endregion Property "receiveMaxSize"

  //region Property "maxPublishQueueSize"

  /**
   * Slot for the {@code maxPublishQueueSize} property.
   * @see #getMaxPublishQueueSize
   * @see #setMaxPublishQueueSize
   */
  public static final Property maxPublishQueueSize = newProperty(65541, 0L,
                                                                     BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)));

  /**
   * Get the {@code maxPublishQueueSize} property.
   * @see #maxPublishQueueSize
   */
  public long getMaxPublishQueueSize() { return getLong(maxPublishQueueSize); }

  /**
   * Set the {@code maxPublishQueueSize} property.
   * @see #maxPublishQueueSize
   */
  public void setMaxPublishQueueSize(long v) { setLong(maxPublishQueueSize, v, null); }

  //endregion Property "maxPublishQueueSize"

  //region Property "rxDropCount"

  /**
   * Slot for the {@code rxDropCount} property.
   * @see #getRxDropCount
   * @see #setRxDropCount
   */
  public static final Property rxDropCount = newProperty(65541, 0.0,
                                                             BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)),
                                                                          BFacets.makeNumeric(0)));

  /**
   * Get the {@code rxDropCount} property.
   * @see #rxDropCount
   */
  public double getRxDropCount() { return getDouble(rxDropCount); }

  /**
   * Set the {@code rxDropCount} property.
   * @see #rxDropCount
   */
  public void setRxDropCount(double v) { setDouble(rxDropCount, v, null); }

  //endregion Property "rxDropCount"

  //region Property "txDropCount"

  /**
   * Slot for the {@code txDropCount} property.
   * @see #getTxDropCount
   * @see #setTxDropCount
   */
  public static final Property txDropCount = newProperty(65541, 0.0,
                                                             BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)),
                                                                          BFacets.makeNumeric(0)));

  /**
   * Get the {@code txDropCount} property.
   * @see #txDropCount
   */
  public double getTxDropCount() { return getDouble(txDropCount); }

  /**
   * Set the {@code txDropCount} property.
   * @see #txDropCount
   */
  public void setTxDropCount(double v) { setDouble(txDropCount, v, null); }

  //endregion Property "txDropCount"

  //region Property "txFailCount"

  /**
   * Slot for the {@code txFailCount} property.
   * @see #getTxFailCount
   * @see #setTxFailCount
   */
  public static final Property txFailCount = newProperty(65541, 0.0,
                                                             BFacets.make(BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(25)),
                                                                          BFacets.makeNumeric(0)));

  /**
   * Get the {@code txFailCount} property.
   * @see #txFailCount
   */
  public double getTxFailCount() { return getDouble(txFailCount); }

  /**
   * Set the {@code txFailCount} property.
   * @see #txFailCount
   */
  public void setTxFailCount(double v) { setDouble(txFailCount, v, null); }

  //endregion Property "txFailCount"

  //region Action "reset"

  /**
   * Slot for the {@code reset} action.
   * @see #reset()
   */
  public static final Action reset = newAction(0, null);

  /**
   * Invoke the {@code reset} action.
   * @see #reset
   */
  public void reset() { invoke(reset, null, null); }

  //endregion Action "reset"

  //region Type

  @Override
  public Type getType() { return TYPE; }

  /** Type definition. */
  public static final Type TYPE = Sys.loadType(BBrokerStatistics.class);

  //endregion Type

  //region Java Public methods

  /**
   * Add info from new published message
   *
   * @param mqttMessage  MQTT message
   */
  public void newPublishMessage(MqttMessage mqttMessage)
  {
    // A null message or null payload throws here, before any counter changes. An empty payload
    // counts as a message of 0 bytes.
    int messageSize = mqttMessage.getPayload().length;

    // These fields are only accumulated here. The slots do not change until update() runs, so the
    // displayed values lag behind the traffic by up to one update call.
    latestPublishTime = System.currentTimeMillis();
    ++latestPublishMessageCount;
    // The byte total is a double, matching the slot type, so it never wraps the way an int sum
    // would on a long-running connection.
    latestPublishTotalBytes += messageSize;

    // -1 means no message has been seen since the last reset, so the first message always sets the
    // minimum. For sizes 10, 4 and 7 the minimum ends at 4, and a later empty payload would set it
    // to 0.
    if (latestPublishMinSize < 0)
      latestPublishMinSize = messageSize;
    else
    if (messageSize < latestPublishMinSize)
      latestPublishMinSize = messageSize;

    // The maximum starts at 0, so zero-length payloads never change it. For sizes 10, 4 and 7 it
    // ends at 10.
    if (messageSize > latestPublishMaxSize) latestPublishMaxSize = messageSize;

    // This tells update() to unhide the publish slots. It is cleared only by doReset.
    publishUpdated = true;
  }

  /**
   * Add info from new subscribed message
   *
   * @param mqttMessage  MQTT message
   */
  public void newSubscribeMessage(MqttMessage mqttMessage)
  {
    // This mirrors newPublishMessage for the receive side, with the same null and empty-payload
    // behaviour.
    int messageSize = mqttMessage.getPayload().length;

    latestReceiveTime = System.currentTimeMillis();
    ++latestReceiveMessageCount;
    latestReceiveTotalBytes += messageSize;

    // -1 is the same "nothing received yet" marker used for the publish minimum.
    if (latestReceiveMinSize < 0)
      latestReceiveMinSize = messageSize;
    else
    if (messageSize < latestReceiveMinSize)
      latestReceiveMinSize = messageSize;

    if (messageSize > latestReceiveMaxSize) latestReceiveMaxSize = messageSize;

    // This tells update() to unhide the receive slots. It is cleared only by doReset.
    receiveUpdated = true;
  }

  /**
   * Update the max publish queue size
   *
   * @param queueSize new queue size
   */
  public void updatePublishQueueSize(int queueSize)
  {
    // This keeps a high-water mark, so it only rises until the next reset. A queue size of 0 or a
    // negative value never changes it.
    if (queueSize > latestMaxPublishQueueSize) latestMaxPublishQueueSize = queueSize;
  }

  /**
   * Increment the TX drop count
   */
  public void incrementTxDropCount()
  {
    // The drop and fail counters are longs here but are written to double slots by update().
    ++latestTxDropCount;
  }

  /**
   * Increment the TX fail count
   */
  public void incrementTxFailCount()
  {
    ++latestTxFailCount;
  }

  /**
   * Increment the RX drop count
   */
  public void incrementRxDropCount()
  {
    ++latestRxDropCount;
  }

  /**
   * Update the statistics
   */
  public void update()
  {
    // Elapsed time is truncated to whole seconds, and rates are averages over the whole time since
    // startTime, not recent rates. For example, 2.9 s gives 2 s. With 150 messages and 75000 bytes
    // over 30 s, the message rate is 5 messages/s and the data rate is 2500 bytes/s.
    long deltaTimeSecs = (System.currentTimeMillis() - getStartTime().getMillis()) / 1000;
    // Both variables are reused for the receive side after the publish slots are written, so the
    // publish values must be stored before they are recomputed.
    double rate, bytesPerSecond;

    // Under one whole second the divisor would be 0, so the rates are forced to 0 instead of
    // producing infinity or NaN.
    if (deltaTimeSecs > 0)
    {
      rate           = (double)latestPublishMessageCount / (double)deltaTimeSecs;
      bytesPerSecond = latestPublishTotalBytes / (double)deltaTimeSecs;
    }
    else
    {
      rate           = 0.0;
      bytesPerSecond = 0.0;
    }

    // Before any publish since reset, latestPublishTime is 0, so this writes a time built from 0
    // millis rather than leaving the slot at its default.
    setLastPublishTime(BAbsTime.make(latestPublishTime));
    setPublishMessageCount(latestPublishMessageCount);
    setPublishMessageRate(rate);
    setPublishTotalBytes(latestPublishTotalBytes);
    setPublishDataRate(bytesPerSecond);
    setPublishMinSize(latestPublishMinSize);
    setPublishMaxSize(latestPublishMaxSize);

    // Show the publish slots once the first message has been published
    if ((!publishShown) && publishUpdated)
    {
      // setFlags replaces the slot's whole flag set, so this clears HIDDEN but also drops any
      // other bits declared on the slot. Writing only READONLY leaves the slot visible and
      // read-only.
      setFlags(publishMessageCount, Flags.READONLY);
      setFlags(publishMessageRate,  Flags.READONLY);
      setFlags(publishTotalBytes,   Flags.READONLY);
      setFlags(publishDataRate,     Flags.READONLY);
      setFlags(publishMinSize,      Flags.READONLY);
      setFlags(publishMaxSize,      Flags.READONLY);

      // This latch keeps the flags from being rewritten on every update. The slots then stay
      // visible until doReset hides them again.
      publishShown = true;
    }

    // The same whole-second divisor is reused, so both directions are averaged over the same
    // period.
    if (deltaTimeSecs > 0)
    {
      rate           = (double)latestReceiveMessageCount / (double)deltaTimeSecs;
      bytesPerSecond = latestReceiveTotalBytes / (double)deltaTimeSecs;
    }
    else
    {
      rate           = 0.0;
      bytesPerSecond = 0.0;
    }

    // As on the publish side, 0 millis is written if nothing has been received since reset.
    setLastReceiveTime(BAbsTime.make(latestReceiveTime));
    setReceiveMessageCount(latestReceiveMessageCount);
    setReceiveMessageRate(rate);
    setReceiveTotalBytes(latestReceiveTotalBytes);
    setReceiveDataRate(bytesPerSecond);
    setReceiveMinSize(latestReceiveMinSize);
    setReceiveMaxSize(latestReceiveMaxSize);

    // Show the receive slots once the first message has been received
    if ((!receiveShown) && receiveUpdated)
    {
      setFlags(receiveMessageCount, Flags.READONLY);
      setFlags(receiveMessageRate,  Flags.READONLY);
      setFlags(receiveTotalBytes,   Flags.READONLY);
      setFlags(receiveDataRate,     Flags.READONLY);
      setFlags(receiveMinSize,      Flags.READONLY);
      setFlags(receiveMaxSize,      Flags.READONLY);

      receiveShown = true;
    }

    // These values do not depend on elapsed time and are never hidden. They are copied as they
    // stand on every update.
    setMaxPublishQueueSize(latestMaxPublishQueueSize);
    setTxDropCount(latestTxDropCount);
    setTxFailCount(latestTxFailCount);
    setRxDropCount(latestRxDropCount);
  }

  /**
   * Reset the statistics
   */
  public void doReset()
  {
    // The start time is set first so that the update() call at the end measures close to zero
    // elapsed seconds and writes zero rates. Rates are always measured from the last reset.
    setStartTime(BAbsTime.now());

    // These values must match the field initialisers, especially -1 for the minimums, or the first
    // message after a reset would not set the minimum.
    latestPublishTime         = 0L;
    latestPublishMessageCount = 0L;
    latestPublishTotalBytes   = 0.0;
    latestPublishMinSize      = -1;
    latestPublishMaxSize      = 0;
    latestReceiveTime         = 0L;
    latestReceiveMessageCount = 0L;
    latestReceiveTotalBytes   = 0.0;
    latestReceiveMinSize      = -1;
    latestReceiveMaxSize      = 0;
    latestMaxPublishQueueSize = 0L;
    latestTxDropCount         = 0L;
    latestTxFailCount         = 0L;
    latestRxDropCount         = 0L;

    // Both publish and receive slots are hidden again until new traffic arrives in that direction.
    // setFlags overwrites the slot flags rather than adding to them.
    setFlags(publishMessageCount, Flags.READONLY | Flags.HIDDEN);
    setFlags(publishMessageRate,  Flags.READONLY | Flags.HIDDEN);
    setFlags(publishTotalBytes,   Flags.READONLY | Flags.HIDDEN);
    setFlags(publishDataRate,     Flags.READONLY | Flags.HIDDEN);
    setFlags(publishMinSize,      Flags.READONLY | Flags.HIDDEN);
    setFlags(publishMaxSize,      Flags.READONLY | Flags.HIDDEN);
    setFlags(receiveMessageCount, Flags.READONLY | Flags.HIDDEN);
    setFlags(receiveMessageRate,  Flags.READONLY | Flags.HIDDEN);
    setFlags(receiveTotalBytes,   Flags.READONLY | Flags.HIDDEN);
    setFlags(receiveDataRate,     Flags.READONLY | Flags.HIDDEN);
    setFlags(receiveMinSize,      Flags.READONLY | Flags.HIDDEN);
    setFlags(receiveMaxSize,      Flags.READONLY | Flags.HIDDEN);

    // The update flags are cleared before update() runs. Otherwise the call below would
    // immediately unhide the slots again.
    publishShown  = false;
    receiveShown  = false;
    publishUpdated = false;
    receiveUpdated = false;

    // This pushes the zeroed fields into the slots so the display matches the reset state without
    // waiting for the next update.
    update();
  }

  @Override
  public BIcon getIcon()
  {
    // The icon is loaded from this module's own resources.
    return BIcon.make("module://ossEasyMqtt/icons/statistics.png");
  }

  //endregion Java Public methods

  //region Private data

  private long   latestPublishTime         = 0L;
  // The counters are kept as plain fields and copied to slots only in update(), so each message
  // does not cause a slot change.
  private long   latestPublishMessageCount = 0L;
  private double latestPublishTotalBytes   = 0.0;
  // -1 is the "no message yet" marker and must never be reached by a real size, since payload
  // lengths are always 0 or more.
  private long   latestPublishMinSize      = -1L;
  // This starts at 0, so it stays 0 until a non-empty payload is seen.
  private long   latestPublishMaxSize      = 0L;
  private long   latestReceiveTime         = 0L;
  private long   latestReceiveMessageCount = 0L;
  private double latestReceiveTotalBytes   = 0.0;
  private long   latestReceiveMinSize      = -1L;
  private long   latestReceiveMaxSize      = 0L;
  // This is a high-water mark that is reset only by doReset.
  private long   latestMaxPublishQueueSize = 0L;
  private long   latestTxDropCount         = 0L;
  private long   latestTxFailCount         = 0L;
  private long   latestRxDropCount         = 0L;
  // Set by each new message and cleared only by doReset, this gates unhiding of the slots in
  // update().
  private boolean publishUpdated = false;
  private boolean receiveUpdated = false;
  // This latch records that the slots were already unhidden, so their flags are written once per
  // reset.
  private boolean publishShown   = false;
  private boolean receiveShown   = false;

  //endregion Private data
}

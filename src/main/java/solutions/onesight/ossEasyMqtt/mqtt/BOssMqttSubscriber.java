package solutions.onesight.ossEasyMqtt.mqtt;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.util.BFormat;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import solutions.onesight.ossEasyMqtt.log.OssEasyMqttLog;

/**
 * This proxy component handles MQTT topic subscriptions and message rx
 *
 */

@NiagaraType

/*
The status property conveys the proxy point component's subscription status (e.g OK, Fault).
The fault cause is a string describing the problem.

The description property is for documentation
The topic is the subscription topic.
The subscription QoS is the requested quality of service level that the proxy point requires.
The received QoS is the QoS level that was received for the last subscription update.
The message out slot stores the last received message.
The message size is the size of the last received message.
The retained property specifies if the received topic has been published with the retained message flag.
The last update property gives the time of the last update received by the proxy point.
 */

@NiagaraProperties({
@NiagaraProperty( name = "enabled", type = "boolean", defaultValue = "true"),
@NiagaraProperty( name = "status", type = "BStatus", defaultValue = "BStatus.ok", flags = 75 ),
@NiagaraProperty( name = "faultCause", type = "String", defaultValue = "", flags = 67, facets = @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make(60)" ) ),
@NiagaraProperty( name = "description", type = "String", defaultValue = "", facets = @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make(60)" ) ),
@NiagaraProperty( name = "topic", type = "String", defaultValue = "", flags = 8, facets = @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make(60)" ) ),
@NiagaraProperty( name = "subscriptionQos", type = "BMqttQos", defaultValue = "BMqttQos.AtMostOnce" ),
@NiagaraProperty( name = "subscribed", type = "boolean", defaultValue = "false", flags = 1 ),
@NiagaraProperty( name = "messageOut", type = "String", defaultValue = "", flags = 9, facets = @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make( 70 )" ) ),
@NiagaraProperty( name = "messageSize", type = "int", defaultValue = "0", flags = 65537 ),
@NiagaraProperty( name = "receivedQos", type = "BMqttQos", defaultValue = "BMqttQos.AtMostOnce", flags = 65537 ),
@NiagaraProperty( name = "retained", type = "boolean", defaultValue = "false", flags = 65537 ),
@NiagaraProperty( name = "lastUpdate", type = "BAbsTime", defaultValue = "BAbsTime.NULL", flags = 65545, facets = @Facet( name = "BFacets.SHOW_SECONDS", value = "BBoolean.make(true)" ) ),
@NiagaraProperty( name = "statistics", type = "BSubscribeStatistics", defaultValue = "new BSubscribeStatistics()", flags = 65541 ),
@NiagaraProperty( name = "summaryFormat", type = "BFormat", defaultValue = "BFormat.make( \"%topic%\" )", flags = 4 ),
@NiagaraProperty( name = "debugEnabled", type = "boolean", defaultValue = "false", flags = 4 ),
@NiagaraProperty( name = "debugDataEnabled", type = "boolean", defaultValue = "false", flags = 4 ), //to allow finer control over message details in debug log
} )

/*
    Subscribe - Subscribe to the topic property (example: MyTopic/#)
    Unsubscribe - Unsubscribe from the subscription topic
    Reset - Clear the last message, last update (time) and message size
 */

@NiagaraActions({
@NiagaraAction( name = "subscribe" ),
@NiagaraAction( name = "unsubscribe" ),
@NiagaraAction( name = "reset" ),
} )

@NiagaraTopic( name = "updated", eventType = "BBoolean" ) //Fires when a new subscription message arrives for this subscriber

public class BOssMqttSubscriber
extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "enabled"

  /**
   * Slot for the {@code enabled} property.
   * @see #getEnabled
   * @see #setEnabled
   */
  public static final Property enabled = newProperty(0, true, null);

  /**
   * Get the {@code enabled} property.
   * @see #enabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }

  /**
   * Set the {@code enabled} property.
   * @see #enabled
   */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  //endregion Property "enabled"

  //region Property "status"

  /**
   * Slot for the {@code status} property.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(75, BStatus.ok, null);

  /**
   * Get the {@code status} property.
   * @see #status
   */
  public BStatus getStatus() { return (BStatus)get(status); }

  /**
   * Set the {@code status} property.
   * @see #status
   */
  public void setStatus(BStatus v) { set(status, v, null); }

  //endregion Property "status"

  //region Property "faultCause"

  /**
   * Slot for the {@code faultCause} property.
   * @see #getFaultCause
   * @see #setFaultCause
   */
  public static final Property faultCause = newProperty(67, "", BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(60)));

  /**
   * Get the {@code faultCause} property.
   * @see #faultCause
   */
  public String getFaultCause() { return getString(faultCause); }

  /**
   * Set the {@code faultCause} property.
   * @see #faultCause
   */
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  //endregion Property "faultCause"

  //region Property "description"

  /**
   * Slot for the {@code description} property.
   * @see #getDescription
   * @see #setDescription
   */
  public static final Property description = newProperty(0, "", BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(60)));

  /**
   * Get the {@code description} property.
   * @see #description
   */
  public String getDescription() { return getString(description); }

  /**
   * Set the {@code description} property.
   * @see #description
   */
  public void setDescription(String v) { setString(description, v, null); }

  //endregion Property "description"

  //region Property "topic"

  /**
   * Slot for the {@code topic} property.
   * @see #getTopic
   * @see #setTopic
   */
  public static final Property topic = newProperty(8, "", BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(60)));

  /**
   * Get the {@code topic} property.
   * @see #topic
   */
  public String getTopic() { return getString(topic); }

  /**
   * Set the {@code topic} property.
   * @see #topic
   */
  public void setTopic(String v) { setString(topic, v, null); }

  //endregion Property "topic"

  //region Property "subscriptionQos"

  /**
   * Slot for the {@code subscriptionQos} property.
   * @see #getSubscriptionQos
   * @see #setSubscriptionQos
   */
  public static final Property subscriptionQos = newProperty(0, BMqttQos.AtMostOnce, null);

  /**
   * Get the {@code subscriptionQos} property.
   * @see #subscriptionQos
   */
  public BMqttQos getSubscriptionQos() { return (BMqttQos)get(subscriptionQos); }

  /**
   * Set the {@code subscriptionQos} property.
   * @see #subscriptionQos
   */
  public void setSubscriptionQos(BMqttQos v) { set(subscriptionQos, v, null); }

  //endregion Property "subscriptionQos"

  //region Property "subscribed"

  /**
   * Slot for the {@code subscribed} property.
   * @see #getSubscribed
   * @see #setSubscribed
   */
  public static final Property subscribed = newProperty(1, false, null);

  /**
   * Get the {@code subscribed} property.
   * @see #subscribed
   */
  public boolean getSubscribed() { return getBoolean(subscribed); }

  /**
   * Set the {@code subscribed} property.
   * @see #subscribed
   */
  public void setSubscribed(boolean v) { setBoolean(subscribed, v, null); }

  //endregion Property "subscribed"

  //region Property "messageOut"

  /**
   * Slot for the {@code messageOut} property.
   * @see #getMessageOut
   * @see #setMessageOut
   */
  public static final Property messageOut = newProperty(9, "", BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(70)));

  /**
   * Get the {@code messageOut} property.
   * @see #messageOut
   */
  public String getMessageOut() { return getString(messageOut); }

  /**
   * Set the {@code messageOut} property.
   * @see #messageOut
   */
  public void setMessageOut(String v) { setString(messageOut, v, null); }

  //endregion Property "messageOut"

  //region Property "messageSize"

  /**
   * Slot for the {@code messageSize} property.
   * @see #getMessageSize
   * @see #setMessageSize
   */
  public static final Property messageSize = newProperty(65537, 0, null);

  /**
   * Get the {@code messageSize} property.
   * @see #messageSize
   */
  public int getMessageSize() { return getInt(messageSize); }

  /**
   * Set the {@code messageSize} property.
   * @see #messageSize
   */
  public void setMessageSize(int v) { setInt(messageSize, v, null); }

  //endregion Property "messageSize"

  //region Property "receivedQos"

  /**
   * Slot for the {@code receivedQos} property.
   * @see #getReceivedQos
   * @see #setReceivedQos
   */
  public static final Property receivedQos = newProperty(65537, BMqttQos.AtMostOnce, null);

  /**
   * Get the {@code receivedQos} property.
   * @see #receivedQos
   */
  public BMqttQos getReceivedQos() { return (BMqttQos)get(receivedQos); }

  /**
   * Set the {@code receivedQos} property.
   * @see #receivedQos
   */
  public void setReceivedQos(BMqttQos v) { set(receivedQos, v, null); }

  //endregion Property "receivedQos"

  //region Property "retained"

  /**
   * Slot for the {@code retained} property.
   * @see #getRetained
   * @see #setRetained
   */
  public static final Property retained = newProperty(65537, false, null);

  /**
   * Get the {@code retained} property.
   * @see #retained
   */
  public boolean getRetained() { return getBoolean(retained); }

  /**
   * Set the {@code retained} property.
   * @see #retained
   */
  public void setRetained(boolean v) { setBoolean(retained, v, null); }

  //endregion Property "retained"

  //region Property "lastUpdate"

  /**
   * Slot for the {@code lastUpdate} property.
   * @see #getLastUpdate
   * @see #setLastUpdate
   */
  public static final Property lastUpdate = newProperty(65545, BAbsTime.NULL, BFacets.make(BFacets.SHOW_SECONDS, BBoolean.make(true)));

  /**
   * Get the {@code lastUpdate} property.
   * @see #lastUpdate
   */
  public BAbsTime getLastUpdate() { return (BAbsTime)get(lastUpdate); }

  /**
   * Set the {@code lastUpdate} property.
   * @see #lastUpdate
   */
  public void setLastUpdate(BAbsTime v) { set(lastUpdate, v, null); }

  //endregion Property "lastUpdate"

  //region Property "statistics"

  /**
   * Slot for the {@code statistics} property.
   * @see #getStatistics
   * @see #setStatistics
   */
  public static final Property statistics = newProperty(65541, new BSubscribeStatistics(), null);

  /**
   * Get the {@code statistics} property.
   * @see #statistics
   */
  public BSubscribeStatistics getStatistics() { return (BSubscribeStatistics)get(statistics); }

  /**
   * Set the {@code statistics} property.
   * @see #statistics
   */
  public void setStatistics(BSubscribeStatistics v) { set(statistics, v, null); }

  //endregion Property "statistics"

  //region Property "summaryFormat"

  /**
   * Slot for the {@code summaryFormat} property.
   * @see #getSummaryFormat
   * @see #setSummaryFormat
   */
  public static final Property summaryFormat = newProperty(4, BFormat.make("%topic%"), null);

  /**
   * Get the {@code summaryFormat} property.
   * @see #summaryFormat
   */
  public BFormat getSummaryFormat() { return (BFormat)get(summaryFormat); }

  /**
   * Set the {@code summaryFormat} property.
   * @see #summaryFormat
   */
  public void setSummaryFormat(BFormat v) { set(summaryFormat, v, null); }

  //endregion Property "summaryFormat"

  //region Property "debugEnabled"

  /**
   * Slot for the {@code debugEnabled} property.
   * @see #getDebugEnabled
   * @see #setDebugEnabled
   */
  public static final Property debugEnabled = newProperty(4, false, null);

  /**
   * Get the {@code debugEnabled} property.
   * @see #debugEnabled
   */
  public boolean getDebugEnabled() { return getBoolean(debugEnabled); }

  /**
   * Set the {@code debugEnabled} property.
   * @see #debugEnabled
   */
  public void setDebugEnabled(boolean v) { setBoolean(debugEnabled, v, null); }

  //endregion Property "debugEnabled"

  //region Property "debugDataEnabled"

  /**
   * Slot for the {@code debugDataEnabled} property.
   * @see #getDebugDataEnabled
   * @see #setDebugDataEnabled
   */
  public static final Property debugDataEnabled = newProperty(4, false, null);

  /**
   * Get the {@code debugDataEnabled} property.
   * @see #debugDataEnabled
   */
  public boolean getDebugDataEnabled() { return getBoolean(debugDataEnabled); }

  /**
   * Set the {@code debugDataEnabled} property.
   * @see #debugDataEnabled
   */
  public void setDebugDataEnabled(boolean v) { setBoolean(debugDataEnabled, v, null); }

  //endregion Property "debugDataEnabled"

  //region Action "subscribe"

  /**
   * Slot for the {@code subscribe} action.
   * @see #subscribe()
   */
  public static final Action subscribe = newAction(0, null);

  /**
   * Invoke the {@code subscribe} action.
   * @see #subscribe
   */
  public void subscribe() { invoke(subscribe, null, null); }

  //endregion Action "subscribe"

  //region Action "unsubscribe"

  /**
   * Slot for the {@code unsubscribe} action.
   * @see #unsubscribe()
   */
  public static final Action unsubscribe = newAction(0, null);

  /**
   * Invoke the {@code unsubscribe} action.
   * @see #unsubscribe
   */
  public void unsubscribe() { invoke(unsubscribe, null, null); }

  //endregion Action "unsubscribe"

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

  //region Topic "updated"

  /**
   * Slot for the {@code updated} topic.
   * @see #fireUpdated
   */
  public static final Topic updated = newTopic(0, null);

  /**
   * Fire an event for the {@code updated} topic.
   * @see #updated
   */
  public void fireUpdated(BBoolean event) { fire(updated, event, null); }

  //endregion Topic "updated"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOssMqttSubscriber.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Responsible for component startup functions.
   * Triggered by the station framework when the component is started.
   * First make sure that the {@link BOssMqttSubscriber} has a {@link BOssMqttBroker} parent.
   * Start the {@link MqttConsumerTask} task that consumes MQTT messages.
   */
  @Override
  public void started()
  {
    // These resets happen before anything else so that a restarted component does not deliver
    // messages or queue peaks left over from its previous run.
    abortConsumerTask = false;
    receiveQueue.clear();
    maxQueueSize = 0;

//VALIDATE PARENT

    broker = BOssMqttBroker.findBroker(this);

    // Throwing here aborts startup, so no consumer task is started and changed() ignores later
    // edits because broker stays null.
    if(broker == null)
    {
      setStatus(BStatus.fault);
      setFaultCause("Invalid parent");
      log.severe("MqttSubscriber [" + getSlotPath() + "] should be placed in a MqttBroker");
      throw new BajaRuntimeException("Invalid parent");
    }

    if(getEnabled())
      setStatus(BStatus.ok);
    else
      setStatus(BStatus.disabled);

    setFaultCause("");
    // A started subscriber is never subscribed yet. A subscription must be requested afterwards
    // through topicSubscribe().
    setSubscribed(false);

//GET PREFIX FOR DEBUG OUTPUT

    logPrefix = broker.getLogPrefix();

//START TASK TO CONSUME ENQUEUED MESSAGES

    startConsumerTask();
  }

//stopped(): Invoked when the component is stopped

  @Override
  public void stopped()
  {
//UNSUBSCRIBE IF REQUIRED

    topicUnsubscribe();

//STOP TASK THAT CONSUMES ENQUEUED MESSAGES

    stopConsumerTask();
  }

//changed(property,context): Invoked whenever one of our property values changes

  @Override
  public void changed(Property property, Context context)
  {
//ANYTHING TO DO?

    if(!isRunning())
      return;

    // broker is null when startup failed to find a broker parent.
    if(broker == null)
      return;

    if(property == enabled)
    {
      if(getEnabled())
      {
        // Only the DISABLED bit is cleared, so any fault or stale bit already set is kept.
        setStatus(BStatus.make(getStatus().getBits() & (~BStatus.DISABLED)));
        topicSubscribe();
      }
      else
      {
        // Only the DISABLED bit is added, so an existing fault or stale state stays visible
        // alongside it.
        setStatus(BStatus.make(getStatus().getBits() | BStatus.DISABLED));
        topicUnsubscribe();
      }
    }
    else

    if(property == topic)
    {
      //Drop the old subscription and resubscribe with the new topic if we were subscribed
      if(lastTopicSubscribed != null)
        broker.unsubscribe(lastTopicSubscribed);

      // Resubscribing depends on the subscribed flag, which the unsubscribe above does not clear.
      // A subscriber that was subscribed therefore moves to the new topic, and one that was not
      // stays unsubscribed.
      if(getSubscribed())
        topicSubscribe();
    }
  }

//topicSubscribe(): Issue the subscribe request

  public void topicSubscribe()
  {
    // When the topic is invalid, isSubscribeTopicValid() has already set the fault status and
    // cause. Only the subscribed flag is cleared here.
    if((broker != null) && getEnabled() && isSubscribeTopicValid(getTopic()))
      processSubscription();
    else
      setSubscribed(false);
  }

//topicUnsubscribe(): Issue the unsubscribe request

  public void topicUnsubscribe()
  {
    // With an empty topic or no broker this returns before the subscribed flag is cleared.
    if((getTopic().isEmpty()) || (broker == null))
      return;

    // lastTopicSubscribed is not cleared after unsubscribing, so a later topic change will
    // unsubscribe that old topic again.
    if (lastTopicSubscribed != null)
    {
      broker.unsubscribe(lastTopicSubscribed);

      log.finest(logPrefix + "Unsubscribed topic: " + lastTopicSubscribed);
    }

    setSubscribed(false);
  }

//processSubscription()

  public void processSubscription()
  {
/*
This is where we subscribe to the MQTT broker using the current topic.
Note that the callbackHandler will look after our subscription acknowledgement -
To find out if subscription succeeded (or if it failed then why).
*/

    IMqttToken subscribeToken = broker.subscribe(getTopic(), getSubscriptionQos().getOrdinal(), callbackHandler, callbackHandler);

    // A non-null token only means the request was handed to the broker. The actual acknowledgement
    // or failure arrives later in callbackHandler's onSuccess or onFailure.
    if(subscribeToken != null)
    {
      setStatus(BStatus.ok);
      setFaultCause("");
      setSubscribed(true);
      lastTopicSubscribed = getTopic();
    }
    else
    {
      // The subscribed flag and lastTopicSubscribed are left unchanged on this path.
      setStatus(BStatus.stale);
      setFaultCause("");
    }
  }

/*
updateValue()

Store received message and update topic and other values
*/

  public void updateValue(String topic, MqttMessage message)
  {
    if(getEnabled())
    {
      // The size counts payload bytes. Because messageOut is decoded as UTF-8, its character count
      // can differ from this size.
      int size = message.getPayload().length;

      setLastUpdate(BAbsTime.now());
      setMessageOut(new String(message.getPayload(), StandardCharsets.UTF_8));
      setMessageSize(size);
      setReceivedQos(BMqttQos.make(message.getQos()));
      setRetained(message.isRetained());
      // The event fires only after the new message, size, QoS and retained flag are stored, so
      // listeners read the values of this message.
      fireUpdated(BBoolean.TRUE);

      if(broker != null)
      {
        // Statistics are recorded only while a broker is attached. The queue high-water mark below
        // is updated either way.
        getStatistics().newSubscribeMessage(message);
        broker.newSubscribeMessage(topic, message);
      }

      getStatistics().updateQueueSize(maxQueueSize);

      if (getDebugDataEnabled())
        log.finest(logPrefix + "Received [" + topic + "]: " + size + " bytes");
    }
  }

/*
isSubscribeTopicValid(String) : Verify that subscription topic is valid
(no blank topic, no empty topic levels, correct use of the # and + wildcards)
*/

  public boolean isSubscribeTopicValid(String topicStr)
  {
    try
    {
      boolean topicInvalid = false;

      if(topicStr.isEmpty()) //Is the topic blank?
      {
        setStatus(BStatus.fault);
        setFaultCause("Invalid blank topic");
        log.severe(logPrefix + "Subscription has invalid blank topic");
        return false;
      }

      int length = topicStr.length();

      // The regex rejects two adjacent slashes, such as "a//b". A leading or trailing '/' is not
      // checked here.
      if(topicStr.matches(".*//.*")) //Are there any null blank topic levels?
      {
        setStatus(BStatus.fault);
        setFaultCause("Invalid null topic level");
        log.severe(logPrefix + "Subscription has invalid null topic level");
        return false;
      }

      int hashIndex = topicStr.indexOf('#');

      if(hashIndex >= 0)
      {
        // The multi-level wildcard must be the last character and, unless it is the whole topic,
        // must follow a '/'. So "#" and "a/#" pass, while "a#" and "a/#/b" fail.
        if ((hashIndex != length - 1) || ((length > 1) && (!topicStr.substring(length - 2).equals("/#"))))
        {
          setStatus(BStatus.fault);
          setFaultCause("Invalid topic wildcard (#)");
          log.severe(logPrefix + "Subscription has invalid use of topic multi-level wildcard (#)");
          return false;
        }
      }

      int plusIndex = topicStr.indexOf('+');

      if(plusIndex >= 0)
      {
        // Every '+' is checked, not just the first. Each one must fill a whole topic level: alone
        // at the start ("+" or "+/..."), "/+/" in the middle, or "/+" at the end. So "a/+/b"
        // passes and "a/b+" fails.
        while(plusIndex >= 0)
        {
          if (plusIndex == 0)
          {
            if ((length > 1) && (!topicStr.startsWith("+/", plusIndex)))
              topicInvalid = true;
          } else if (length > plusIndex + 1)
          {
            // The substring from plusIndex - 1 to plusIndex + 2 is three characters, e.g. the
            // "/+/" in "a/+/b". The branch above guarantees plusIndex + 1 is in range, so the
            // substring cannot overrun.
            if (!topicStr.substring(plusIndex - 1, plusIndex + 2).equals("/+/"))
              topicInvalid = true;
          } else if (!topicStr.substring(plusIndex - 1, plusIndex + 1).equals("/+"))
            topicInvalid = true;

          if(topicInvalid)
          {
            setStatus(BStatus.fault);
            setFaultCause("Invalid topic wildcard (+)");
            log.severe(logPrefix + "Subscription has invalid use of topic single-level wildcard (+)");
            return false;
          }

          plusIndex = topicStr.indexOf('+', plusIndex + 1);
        }
      }

      return true;
    }
    catch(Exception x)
    {
      x.printStackTrace();
      return true;
    }
  }

  /*
  Subscribe or unsubscribe every subscriber under the given parent, recursing into folders.
  */

  public static void subscribeAll(BComponent parent)
  {
    // Recursion follows BFolder children only, so subscribers placed under other component types
    // are not reached.
    for(BOssMqttSubscriber subscriber:parent.getChildren(BOssMqttSubscriber.class))
      subscriber.topicSubscribe();

    for(BFolder childFolder:parent.getChildren(BFolder.class))
      subscribeAll(childFolder);
  }

  public static void unsubscribeAll(BComponent parent)
  {
    for(BOssMqttSubscriber subscriber:parent.getChildren(BOssMqttSubscriber.class))
      subscriber.topicUnsubscribe();

    for(BFolder childFolder:parent.getChildren(BFolder.class))
      unsubscribeAll(childFolder);
  }

  // This is the handler for the subscribe action slot. It behaves the same as calling
  // topicSubscribe() directly.
  public void doSubscribe()
  {
    topicSubscribe();
  }

  // This is the handler for the unsubscribe action slot.
  public void doUnsubscribe()
  {
    topicUnsubscribe();
  }

  // Only the message, time and size are cleared. receivedQos, retained and statistics keep their
  // last values.
  public void doReset()
  {
    setMessageOut("");
    setLastUpdate(BAbsTime.NULL);
    setMessageSize(0);
  }

  private BOssMqttBroker broker = null; //The broker that we subscribe through
  private MqttConsumerTask consumerTask;
  private volatile boolean abortConsumerTask = false;
  private String lastTopicSubscribed = null;
  private int maxQueueSize = 0;
  // This holds the literal text "null" until started() replaces it with the broker's prefix.
  private String logPrefix = "null"; //Prefix for debug output
  // The queue is bounded so a fast publisher cannot grow memory without limit. Entries are added
  // on the paho thread and removed on the consumer thread.
  private final LinkedBlockingQueue<MqttMessageQueueEntry> receiveQueue = new LinkedBlockingQueue<>(SUBSCRIBE_MESSAGE_QUEUE_SIZE);

/*
MqttSubscriptionCallbackHandler(): This is the handler object for the IMqttActionListener and IMqttMessageListener (paho library) interfaces.
Paho invokes these callbacks on a different thread.
The handler stashes new messages into a queue for processing by the consumer task.
*/

  private class MqttSubscriptionCallbackHandler implements IMqttActionListener, IMqttMessageListener
  {
/*
onSuccess(): Required to implement IMqttActionListener
 */

    @Override
    public void onSuccess(IMqttToken asyncActionToken)
    {
      setStatus(BStatus.ok);
      setFaultCause("");

      if(getDebugEnabled())
        log.finest(logPrefix + "Subscribe succeeded for topic: " + getTopic());
    }

/*
onFailure(): Required to implement IMqttActionListener
 */

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception)
    {
      // FAULT is OR'd into the current bits, so a disabled status stays disabled as well as
      // faulted. No subscription exists, so the point is no longer marked subscribed.
      setStatus(BStatus.make(getStatus().getBits() | BStatus.FAULT));
      setSubscribed(false);
      lastTopicSubscribed = null;
      // When the exception has no cause, its own message is shown.
      setFaultCause("Subscribe failed: " + (exception.getCause() != null ? exception.getCause() : exception.getMessage()));

      log.severe(logPrefix + "Subscribe failed for topic: " + getTopic());

      if(getDebugEnabled())
      {
        exception.printStackTrace();
      }
    }

/*
messageArrived(topic,message): Required to implement IMqttMessageListener

Enqueues the delivered message for processing by the consumer task;
counts a dropped message at the broker when the queue is full.
*/

    @Override
    public void messageArrived(String topic, MqttMessage message)
    {
      // Messages arriving while disabled, or with a null topic or message, are discarded without
      // being counted as dropped.
      if((!getEnabled()) || (topic == null) || (message == null))
        return;

      try
      {
        // offer() does not block the paho callback thread. With the queue holding
        // SUBSCRIBE_MESSAGE_QUEUE_SIZE (20) entries, a further message is discarded and counted at
        // the broker instead.
        if(!receiveQueue.offer(new MqttMessageQueueEntry(topic, message, null)))
        {
          if(broker != null)
            broker.droppedRxMessage();
        }

        // This keeps a high-water mark of the queue depth since start. It is later reported
        // through the statistics.
        if(receiveQueue.size() > maxQueueSize)
          maxQueueSize = receiveQueue.size();
      }
      catch (Exception x)
      {
        x.printStackTrace();
      }
    }
  }

  private final MqttSubscriptionCallbackHandler callbackHandler = new MqttSubscriptionCallbackHandler();

/*
startConsumerTask()/stopConsumerTask(): Start and stop the thread that delivers received (queued) messages
*/

  public synchronized void startConsumerTask()
  {
    // At most one consumer thread runs per subscriber. A new one is created only when none exists
    // or the previous one has ended.
    if((consumerTask == null) || (!consumerTask.isAlive()))
    {
      abortConsumerTask = false;
      consumerTask = new MqttConsumerTask();
      consumerTask.start();
    }
  }

  public synchronized void stopConsumerTask()
  {
    // The abort flag is volatile so the consumer thread sees it. The interrupt wakes the thread if
    // it is blocked in take().
    abortConsumerTask = true;

    if(consumerTask != null)
      consumerTask.interrupt();

    // Dropping the reference lets the next startConsumerTask() create a fresh thread.
    consumerTask = null;
  }

  // This thread runs updateValue() for each queued message, so component properties are set off
  // the paho callback thread.
  private class MqttConsumerTask extends Thread
  {
/*
Message consumer task
*/

    @Override
    public void run()
    {
      BOssMqttSubscriber.this.abortConsumerTask = false;
      setName("OSS-MqttConsumerTask");
      // The slot name is unescaped so that log lines show the readable component name.
      String consumerName = SlotPath.unescape(BOssMqttSubscriber.this.getName());

      if(getDebugEnabled())
        log.finest(logPrefix + "Consumer task [" + consumerName + "] started");

      try
      {
        while (!BOssMqttSubscriber.this.abortConsumerTask)
        {
          // take() blocks until a message arrives. stopConsumerTask() interrupts it, which ends
          // the loop through the InterruptedException catch even when the queue is empty.
          consumeEntry(receiveQueue.take());
        }
      }
      catch (InterruptedException xi)
      {
        //Ignore
      }
      catch (Exception x)
      {
        log.severe(logPrefix + "Message consumer exception: " + x);
        x.printStackTrace();
      }

      if(getDebugEnabled())
        log.finest(logPrefix + "Consumer task [" + consumerName + "] terminated");
    }

    void consumeEntry(MqttMessageQueueEntry queueItem)
    {
      // LinkedBlockingQueue does not accept null elements, so take() never returns null.
      if (queueItem != null)
      {
        updateValue(queueItem.getTopic(), queueItem.getMessage());
      }
    }
  }

  // The queue capacity is 20. When that many messages are waiting, newer ones are dropped rather
  // than blocking the receiver.
  public static final int SUBSCRIBE_MESSAGE_QUEUE_SIZE = 20;

/*
Misc methods
*/

  public String toString(Context cxt)
  {
    // With the default format "%topic%", the summary shows the subscription topic.
    return getSummaryFormat().format(this);
  }

  public BIcon getIcon() { return BIcon.make("module://ossEasyMqtt/icons/subscriber.png"); }

  private static final Logger log = OssEasyMqttLog.getLog();
}

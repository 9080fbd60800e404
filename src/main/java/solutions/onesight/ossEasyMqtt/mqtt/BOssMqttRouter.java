package solutions.onesight.ossEasyMqtt.mqtt;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import solutions.onesight.ossEasyMqtt.license.OssEasyMqttLicense;
import solutions.onesight.ossEasyMqtt.log.OssEasyMqttLog;

// --------------------------------------------------------------------------
// MQTT Router
// ---------------------------------------------------------------------------
// When used with a broker, sends incoming MQTT messages (subscription results)
// to the targetSlotName action of the linked component, and receives outgoing
// MQTT requests (publish, subscribe and unsubscribe) from the routeToBroker action.
//
// The JSON publish message sent to the routeToBroker action:
//      {"op":"publish",
//       "topic":"<topic_string>",
//       "payload":{<mqtt_json_payload>},
//       "qos":<0|1|2>,
//       "retained":<true|false>
//       }
// Subscribe message JSON:
//      {"op":"subscribe","topic":"#","qos":0}
// Unsubscribe message JSON:
//      {"op":"unsubscribe","topic":"#"}
//
// Message received by targetSlotName:
//      {"op":"receive",
//       "topic":"<topic_string>",
//       "payload":{<mqtt_json_payload>} or "<payload_string>",
//       "qos":<0|1|2>,
//       "retained":<true|false>
//       }
//
// ____
// ++++ Routing configuration ++++
// 1.  Set targetSlotName, e.g. routeFromBroker, for the router.
//
// 2.  Create a link from the receiving component to the router's
//     routeToBroker action.
//
// 3.  The receiving component must have an action with a BString parameter
//     called targetSlotName. Each message arriving on a subscribed topic
//     invokes this action with the wrapped MQTT JSON message.
//     When the routeToBroker link is removed, the action receives
//     {"op":"shutdown"}.
// ____

@NiagaraType
@NiagaraProperties({
    @NiagaraProperty(
        name = "enabled",
        type = "boolean",
        defaultValue = "true"
        ),
    @NiagaraProperty(
        name = "status",
        type = "BStatus",
        defaultValue = "BStatus.ok",
        flags = 75
        ),
    @NiagaraProperty(
        name = "faultCause",
        type = "String",
        defaultValue = "",
        facets = {@Facet(name = "BFacets.FIELD_WIDTH", value = "BInteger.make(60)")},
        flags = 67
        ),
    @NiagaraProperty(
        name = "lastUpdate",
        type = "BAbsTime",
        defaultValue = "BAbsTime.NULL",
        facets = {@Facet(name = "BFacets.SHOW_SECONDS", value = "BBoolean.make(true)")},
        flags = 65541
        ),
    @NiagaraProperty(
        name = "routeFromBrokerValid",
        type = "boolean",
        defaultValue = "false",
        flags = 65
        ),
    @NiagaraProperty(
        name = "targetSlotName",
        type = "String",
        defaultValue = "routeFromBroker",
        flags = 4
        ),
    @NiagaraProperty(
        name = "debugEnabled",
        type = "boolean",
        defaultValue = "false",
        flags = 4
        ),
    @NiagaraProperty(
        name = "debugDataEnabled",
        type = "boolean",
        defaultValue = "false",
        flags = 4
        )
})
@NiagaraActions({
    @NiagaraAction(
        name = "resolveTargetLink"
    ),
    @NiagaraAction(
        name = "routeToBroker",
        parameterType = "BString",
        defaultValue = "BString.DEFAULT",
        flags = 8
        )
})

public class BOssMqttRouter
    extends BComponent {

///////////////////////////////////////////////////////////////
// Property overrides for baja property accessor methods
///////////////////////////////////////////////////////////////

/**
   * Slot for the {@code enabled} property.
   * When false, the router does not route messages.
   * @see #getEnabled
   * @see #setEnabled
   */
  public static final Property enabled = newProperty(0, true, null);

  /**
   * Get the {@code enabled} property.
   * When false, the router does not route messages.
   * @see #enabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }

  /**
   * Set the {@code enabled} property.
   * When false, the router does not route messages.
   * @see #enabled
   */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

/**
   * Slot for the {@code status} property.
   * Status of the router
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(75, BStatus.ok, null);

  /**
   * Get the {@code status} property.
   * Status of the router
   * @see #status
   */
  public BStatus getStatus() { return (BStatus)get(status); }

  /**
   * Set the {@code status} property.
   * Status of the router
   * @see #status
   */
  public void setStatus(BStatus v) { set(status, v, null); }

  /**
   * Slot for the {@code faultCause} property.
   * Reason that the router is in fault
   * @see #getFaultCause
   * @see #setFaultCause
   */
  public static final Property faultCause = newProperty(67, "",
    BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(60)));

  /**
   * Get the {@code faultCause} property.
   * Reason that the router is in fault
   * @see #faultCause
   */
  public String getFaultCause() { return getString(faultCause); }

  /**
   * Set the {@code faultCause} property.
   * Reason that the router is in fault
   * @see #faultCause
   */
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  /**
   * Slot for the {@code lastUpdate} property.
   * @see #getLastUpdate
   * @see #setLastUpdate
   */
  public static final Property lastUpdate = newProperty(65541, BAbsTime.NULL,
    BFacets.make(BFacets.SHOW_SECONDS, BBoolean.make(true)));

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

  // True only after assignRouteFromBroker finds a linked source component that has an action named
  // targetSlotName; cleared when that link is removed or a delivery finds no resolved component.
  public static final Property routeFromBrokerValid = newProperty(65, false, null);

  public boolean getRouteFromBrokerValid() { return getBoolean(routeFromBrokerValid); }

  public void setRouteFromBrokerValid(boolean v) { setBoolean(routeFromBrokerValid, v, null); }

  // This name is looked up as an action on the linked component each time a route is resolved and
  // on every delivery, including the shutdown notice.
  public static final Property targetSlotName = newProperty(4, "routeFromBroker", null);

  public String getTargetSlotName() { return getString(targetSlotName); }

  public void setTargetSlotName(String v) { setString(targetSlotName, v, null); }

  public static final Property debugEnabled = newProperty(4, false, null); 

  public boolean getDebugEnabled() { return getBoolean(debugEnabled); }

  public void setDebugEnabled(boolean v) { setBoolean(debugEnabled, v, null); }

  // Payload logging goes through debugMsg, so it only appears when debugEnabled is also true.
  public static final Property debugDataEnabled = newProperty(4, false, null);

  public boolean getDebugDataEnabled() { return getBoolean(debugDataEnabled); }

  public void setDebugDataEnabled(boolean v) { setBoolean(debugDataEnabled, v, null); }

///////////////////////////////////////////////////////////////
// Action overrides for baja action invoke methods
///////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code resolveTargetLink} action.
   * Re-resolves the component linked to routeToBroker that receives messages via targetSlotName.
   * @see #resolveTargetLink
   */
  public static final Action resolveTargetLink = newAction(0, null);

  /**
   * Invoke the {@code resolveTargetLink} action.
   * Re-resolves the component linked to routeToBroker that receives messages via targetSlotName.
   * @see #resolveTargetLink
   */
  public void resolveTargetLink() { invoke(resolveTargetLink, null, null); }

  /**
   * Slot for the {@code routeToBroker} action.
   * Route a JSON formatted MQTT request (publish, subscribe or unsubscribe) to the broker.
   * Messages on subscribed topics are routed back via targetSlotName.
   * @see #routeToBroker
   */
  public static final Action routeToBroker = newAction(8, BString.DEFAULT, null);

  /**
   * Invoke the {@code routeToBroker} action.
   * Route a JSON formatted MQTT request (publish, subscribe or unsubscribe) to the broker.
   * Messages on subscribed topics are routed back via targetSlotName.
   * @see #routeToBroker
   */
  public void routeToBroker(BString parameter) { invoke(routeToBroker, parameter, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOssMqttRouter.class);
  

////////////////////////////////////////////////////////////////
// Message Router
////////////////////////////////////////////////////////////////

  /**
   * Override started method.
   */
  @Override
  public void started() {
    // set up parent broker
    broker = BOssMqttBroker.findBroker(this);
    // findBroker returns null when the router is not inside a broker; throwing here aborts the
    // start, so no router task is ever started.
    if (broker == null) {
      setStatus(BStatus.fault);
      setFaultCause("Invalid parent");
      log.severe("MqttRouter [" + getSlotPath() + "] should be placed in a MqttBroker");
      throw new BajaRuntimeException("Invalid parent");
    } else {
      // ensure status is up to date
      if (getEnabled()) {
        // Status is persisted, so it is reset from the current enabled value rather than trusting
        // whatever was saved by an earlier run.
        setStatus(BStatus.ok);
      } else {
        setStatus(BStatus.disabled);
      }
      setFaultCause("");
    }
    // set up broker prefix for logging
    logPrefix = broker.getLogPrefix();
    // start the message router task
    startRouterTask();
  }

  /**
   * Override stopped method.
   */
  @Override
  public void stopped() {
    // shut down the message router
    stopRouterTask();
  }

  /**
   * Override changed method.
   */
  @Override
  public void changed(Property property, Context context) {
    // changed fires during load and before start; a null broker means started failed, and there is
    // nothing to start or stop.
    if (!isRunning()) {
      return;
    }
    if (broker == null) {
      return;
    }
    // Only the DISABLED bit is flipped, so any other status bits already set are kept.
    if (property == enabled) {
      // manage status on enabled change
      if (getEnabled()) {
        // enabled; clear disabled bit
        setStatus(BStatus.make(this.getStatus().getBits() & (~BStatus.DISABLED)));
        // get the message router running
        startRouterTask();
      } else {
        // disable; set disabled bit
        setStatus(BStatus.make(this.getStatus().getBits() | BStatus.DISABLED));
        // shut down the message router
        stopRouterTask();
      }
    }
  }

  @Override
  public void added(Property prop, Context context) {
    if (!isRunning()) {
      return;
    }
    // process incoming link configuration
    if (prop.getType().is(BLink.TYPE)) {
      // Only links whose target is this router's routeToBroker action mark a new receiving route;
      // other added links are ignored.
      BLink newLink = (BLink)(this.get(prop));
      if (newLink.isActive()) {
        // check if routeToBroker action has been linked; indicates valid incoming routing
        if (newLink.getTargetComponent().equals(this) && newLink.getTargetSlot().equals(this.routeToBroker)) {
          // new valid incoming topic link, assign the link
          assignRouteFromBroker();
        }
      }
    }
  }

  // Runs before the link is removed, so the receiving component still gets a shutdown message
  // through the route resolved earlier.
  @Override
  public void checkRemove(Property prop, Context cxt) {
    if (!isRunning()) {
      return;
    }
    // process outgoing link configuration
    if (prop.getType().is(BLink.TYPE)) {
      BLink newLink = (BLink)(this.get(prop));
      if (newLink.isActive()) {
        // check if routeToBroker action has been linked; indicates valid outgoing destination
        if (newLink.getTargetComponent().equals(this) && newLink.getTargetSlot().equals(this.routeToBroker)) {
          // inform linkComponent into shutdown state ready for removal of this link
          if (linkComponent != null) {
            // The shutdown notice goes to the same action as received messages, so the receiver
            // has to check the op field to tell them apart.
            linkComponent.invoke(
                linkComponent.getAction(getTargetSlotName()),
                BString.make("{\"op\":\"shutdown\"}"),
                null);
          }
        }
      }
    }
  }

  // Clears the receiving route when its link is removed.
  @Override
  public void removed(Property prop, BValue oldValue, Context cxt) {
    if (!isRunning()) {
      return;
    }
    // process route link removal
    if ((routeLink != null) && prop.getType().is(BLink.TYPE)) {
      // Only the link stored by assignRouteFromBroker clears the route; removing any other link
      // leaves it in place.
      BLink oldLink = (BLink)oldValue;
      if (oldLink.equals(routeLink)) {
        // receiving route link removed
        linkComponent = null;
        routeLink = null;
        setRouteFromBrokerValid(false);
      }
    }
  }

  public void doResolveTargetLink() {
    this.assignRouteFromBroker();
    return;
  }

  /*
   * Processes outgoing message sent to this action.
   */
  public void doRouteToBroker(BString mqttMessage) {
    // Only queues the text; parsing and broker calls run later on the router task thread, so this
    // action never blocks on the broker.
    this.processMqttMessageIn(mqttMessage.getString());
    return;
  }

  // Only the first link into routeToBroker is used, and its source component is both the sender of
  // requests and the receiver of messages. State is cleared first so a failed resolve never leaves
  // a stale route behind.
  public void assignRouteFromBroker() {
    // (re-)resolve receiving component and link
    linkComponent = null;
    routeLink = null;
    boolean validRouteFromBrokerLink = false;
    // retrieve links to this action
    BLink[] localLinks = this.getLinks(routeToBroker);
    if (localLinks.length < 1) {
      this.setRouteFromBrokerValid(false);
      errorMsg("No route from broker link found [" + this.getSlotPath() + "]");
      return;
    } else {
      BComponent tmpLinkSource = localLinks[0].getSourceComponent();
      // The source component can be null when the link does not resolve to a component.
      if (tmpLinkSource == null) {
        this.setRouteFromBrokerValid(false);
        errorMsg("No route from broker link found [" + this.getSlotPath() + "]");
        return;
      } else {
        // The receiving component must expose an action named by targetSlotName, or the route
        // stays invalid.
        Action linkAction = tmpLinkSource.getAction(getTargetSlotName());
        if (linkAction != null) {
          linkComponent = tmpLinkSource;
          routeLink = localLinks[0];
          validRouteFromBrokerLink = true;
          debugMsg("Route from broker link [" + this.getSlotPath() + "] to: " + linkComponent.getSlotPath());
        } else {
            errorMsg("Route link target has no receiving slot");
        }
      }
    }
    // set valid route from broker status
    this.setRouteFromBrokerValid(validRouteFromBrokerLink);
  }
    
  /*
   * Processes outgoing message received from subscription.
   */
  public void routeMqttMessageOut(String mqttMessage) {
    // start with fast returns for bypass conditions
    if (!getEnabled()) {
      return;
    }
    // The message is dropped, not queued, when no receiving component is resolved.
    if (linkComponent == null) {
      this.setRouteFromBrokerValid(false);
      debugMsg("No route from broker link defined");
      return;
    }
    // Called on the MQTT client's callback thread; delivery is direct and does not go through
    // incomingQueue. The catch keeps a failing receiver from propagating into the client callback.
    try {
      // invoke the receiving action of the linked component
      linkComponent.invoke(
        linkComponent.getAction(getTargetSlotName()),
        BString.make(mqttMessage),
        null);
    } catch (Exception routeException) {
       errorMsg("Exception routing MQTT: " + routeException);
       routeException.printStackTrace();
    }
  }

  /*
   * Processes incoming message
   */
  public void processMqttMessageIn(String mqttMessage) {
    // start with fast returns for bypass conditions
    if (!getEnabled()) {
      return;
    }
    // offer does not block; once INCOMING_MESSAGE_QUEUE_SIZE (10000) messages are waiting, further
    // requests are dropped and counted.
    try {
      // add message to incoming queue
      if (!incomingQueue.offer(mqttMessage)) {
        // make a note of dropped incoming message
        droppedIncomingMessageCount++;
      }
    } catch (Exception routeException) {
       errorMsg("Exception routing MQTT: " + routeException);
       routeException.printStackTrace();
    }
   }
   
  /*
   * Execute subscribe request received from the router queue
   */
  public void processSubscribe(String topic, int qos) {
    // When the broker is not connected nothing is sent; the topic stays in subscriptionSet, so
    // subscribeAllTopics can subscribe it later.
    if (broker.getConnected()) {
      // good broker connect, subscribe (async return code is typically of little value)
      IMqttToken subscribeToken = broker.subscribe(topic, qos, callbackHandler, callbackHandler);
      if (subscribeToken != null) {
        debugMsg("Router subscribed: " + topic);
      } else {
        errorMsg("Router subscription failed: " + topic);
      }
    }
  }

  /*
   * Execute unsubscribe request received from the router queue
   */
  public void processUnsubscribe(String topic, int qos) {
    if (broker.getConnected()) {
      // good broker connect, unsubscribe
      broker.unsubscribe(topic);
      debugMsg("Router unsubscribed: " + topic);
    }
  }

  // (re-)subscribe to all topics of interest
  public void subscribeAllTopics() {
    // Replays every recorded topic at qos 0, since subscriptionSet keeps only topic names and not
    // the requested qos.
    debugMsg("Router subscribing all topics (" + subscriptionSet.size() + ")");
    Iterator<String> subsIterator = subscriptionSet.iterator();
    while (subsIterator.hasNext()) {
      this.processSubscribe(subsIterator.next(), 0);
    }
  }

////////////////////////////////////////////////////////////////
// Inner class callback receiver
////////////////////////////////////////////////////////////////

  private class MqttSubscriptionCallbackHandler
    implements IMqttActionListener, IMqttMessageListener {

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
      // When the exception has no cause, its own message is logged.
      errorMsg("Router subscribe failed: " + (exception.getCause() != null ? exception.getCause() : exception.getMessage()));
      if (getDebugEnabled()) {
        exception.printStackTrace();
      }
    }

    /**
     * Runs on the MQTT client's thread for every message on a subscribed topic; disabled routers
     * and null topics or messages are ignored.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) {
      // ignore subscription messages with no topic or message
      if (getEnabled() && (topic != null) && (message != null)) {
        try {
          // Payload bytes are UTF-8, whatever the platform default charset.
          String payloadText = new String(message.getPayload(), StandardCharsets.UTF_8);
          /*
          *  Wrap message into op:receive.
          *  - payload as JSON (if valid) else String
          * Example received message, with payload as string:
          *   {"op":"receive","topic":"#","payload":"Message OK","qos":0,"retained":false}
          * Example received message, with payload as JSON:
          *   {"op":"receive","topic":"#","payload":{"name":"Test MQTT","sequence":1,"worker":5,"broker":"TCP Connector","destination":"/Test MQTT/BMqttDemo","bytesQos0":22,"timestampMs":1588492147582,"time":"2020-05-03 11:22:27"},"qos":0,"retained":false}
          *
          */
          String incomingMessage =
              "{\"op\":\"receive\",\"topic\":" + 
              new JsonPrimitive(topic).toString() +
              ",\"payload\":" +
              this.normalisePayload(payloadText) +
              ",\"qos\":" +
              message.getQos() +
              ",\"retained\":" + 
              message.isRetained() +
              "}";
          // process the re-wrapped MQTT message
          routeMqttMessageOut(incomingMessage);
          // log message data only when enabled
          if (getDebugDataEnabled()) {
            debugMsg("Router received message: [" + topic + "] " + payloadText);
           }
        } catch (Exception queueException) {
           queueException.printStackTrace();
        }
      }
    }

    /**
     * Objects and arrays are embedded as JSON; anything else becomes a quoted string. Examples:
     * {"a": 1} becomes {"a":1}, and 42 becomes "42".
     */
    private String normalisePayload(String srcPayloadText) {
      // return JSON substring if payload is valid JSON, 
      // else converted to escaped string
      JsonElement payloadJsonElement;
      try {
        // is available payload valid JSON?
        Gson gson = new Gson();
        payloadJsonElement = gson.fromJson(srcPayloadText, JsonElement.class);
      } catch(JsonSyntaxException invalidJsonException){
        payloadJsonElement = null;
      }
      String normalisedPayload;
      // JSON primitives are quoted too, so a numeric or boolean payload always reaches the
      // receiver as a string.
      if ((payloadJsonElement == null) || payloadJsonElement.isJsonPrimitive()) {
        // payload is not a JSON object or array, sanitise 
        // for inclusion in MQTT op message JSON
        normalisedPayload = new JsonPrimitive(srcPayloadText).toString();
      } else {
        // payload is valid JSON substring
        normalisedPayload = payloadJsonElement.toString();
      }
      return normalisedPayload;
    }
  }

////////////////////////////////////////////////////////////////
// Router task management
////////////////////////////////////////////////////////////////

  public synchronized void startRouterTask() {
    // Both unlicensed and disabled routers leave any queued requests in place without a consumer.
    if (!OssEasyMqttLicense.isLicensed()) {
      errorMsg("ossEasyMqtt not licensed");
      return;
    }
    if (!getEnabled()) {
      debugMsg("Router disabled");
      return;
    }
    // only start a new task if none is running
    if ((routerTask == null) || !routerTask.isAlive()) {
      // The abort flag is cleared before the new thread starts so its loop does not exit at once
      // after an earlier stop.
      abortRouterTask = false;
      routerTask = new MqttRouterTask();
      routerTask.start();
    }
  }

  // interrupt wakes the thread from incomingQueue.take(); the flag stops the loop if the interrupt
  // lands between entries. Queued requests are kept for the next start.
  public synchronized void stopRouterTask() {
    abortRouterTask = true;
    if (routerTask != null) {
      routerTask.interrupt();
    }
    routerTask = null;
  }

////////////////////////////////////////////////////////////////
// Inner class router task to handle router queue
////////////////////////////////////////////////////////////////

  private class MqttRouterTask extends Thread {

    @Override
    public void run() {
      abortRouterTask = false;
      this.setName("OSS-MqttRouterTask");
      if (!OssEasyMqttLicense.isLicensed()) {
        errorMsg("ossEasyMqtt not licensed");
        return;
      }
      
      if (getEnabled()) {
        // get the router task running 
        debugMsg("Router task started");
        // The route is resolved on each task start, so link changes made while stopped are picked
        // up.
        assignRouteFromBroker();
        // set status ok, clear fault reason
        setStatus(BStatus.ok);
        setFaultCause("");
        try {
          while (!abortRouterTask) {
            // Blocks until a request arrives; requests are handled one at a time in arrival order.
            consumeEntry(incomingQueue.take());
          }
        } catch (InterruptedException intException) {
          // task stopped
        } catch (Exception routerException) {
           // Any other exception ends this thread; consumeEntry catches its own exceptions, so one
           // bad request does not stop the loop.
           errorMsg("Message router exception: " + routerException);
           routerException.printStackTrace();
        }
        debugMsg("Router task terminated");
      } else {
        debugMsg("Router disabled");
      }
    }

    /**
     * Requests need both op and topic. Ops are matched by case-sensitive prefix after trimming, so
     * "publish" and "pub" both publish; "unsubscribe" does not start with "sub", so the checks do
     * not overlap.
     */
    void consumeEntry(String mqttMessageStr) {
      try {
        JsonElement mqttJsonElement = null;
        try {
          // parse and validate JSON
          Gson gson = new Gson();
          mqttJsonElement = gson.fromJson(mqttMessageStr, JsonElement.class);
        } catch(JsonSyntaxException invalidJsonException){
          // report invalid MQTT JSON message
           errorMsg("Router received invalid MQTT JSON");
        }
        // switch on valid JSON
        if ((mqttJsonElement != null) && mqttJsonElement.isJsonObject()) {
          // handle MQTT op
          JsonObject mqttMessage = mqttJsonElement.getAsJsonObject();
          // mandatory op topic elements
          if (mqttMessage.has("op") && mqttMessage.has("topic")) {
            JsonElement opElement = mqttMessage.get("op");
            if (opElement.isJsonPrimitive()) {
              String mqttOp = opElement.getAsString().trim();
              // handle each operation
              if (mqttOp.startsWith("pub")) {
                // Example MQTT op publish message:
                // {"op":"publish","topic":"#","payload":{"name":"Test MQTT","sequence":1,"worker":5,"broker":"TCP Connector","destination":"/Test MQTT/BMqttDemo","bytesQos0":22,"timestampMs":1588492147582,"time":"2020-05-03 11:22:12"},"qos":0,"retained":true}
                this.mqttPublish(mqttMessage);
              } else if (mqttOp.startsWith("sub")) {
                // Example MQTT op subscribe message:
                // {"op":"subscribe","topic":"#","qos":0}
                this.mqttSubscribe(mqttMessage);
              } else if (mqttOp.startsWith("unsub")) {
                // Example MQTT op unsubscribe message:
                // {"op":"unsubscribe","topic":"#"}
                this.mqttUnsubscribe(mqttMessage);
              } else {
                // debug unsupported op message
                 debugMsg("Router invalid MQTT message operation: " + mqttOp);
             }
            }  else {
              // debug invalid station message
              debugMsg("Router invalid broker message operation type");
            }
          } else {
            // debug invalid station message
            debugMsg("Router invalid broker message contents");
          }  
        } else {
          // debug invalid station message
          debugMsg("Router invalid broker message JSON: " + mqttMessageStr);
        }
      } catch (Exception jsonException) {
         errorMsg("Router MQTT JSON exception: " + jsonException);
         if (getDebugEnabled()) {
           jsonException.printStackTrace();
         }
      }
    }

    /**
     * A non-primitive topic is ignored. qos falls back to 0 unless it is a JSON number, so a
     * quoted "1" subscribes at qos 0.
     */
    void mqttSubscribe(JsonObject mqttMessage) {
      // example MQTT op subscribe message:
      // {"op":"subscribe","topic":"#","qos":0}
      JsonElement topicElement = mqttMessage.get("topic");
      if (topicElement.isJsonPrimitive()) {
        String mqttTopic = topicElement.getAsString().trim();
        
        // default qos 0 if no qos is specified
        int mqttQos = 0;
        JsonElement qosElement = mqttMessage.get("qos");
        if (qosElement != null) {
          if (qosElement.isJsonPrimitive()) {
            JsonPrimitive qosPrimitive = qosElement.getAsJsonPrimitive();
            if (qosPrimitive.isNumber()) {
              mqttQos = qosPrimitive.getAsInt();
            }
          }
        }
        // (re-)add topic
        subscriptionSet.add(mqttTopic);
        // The topic is recorded before subscribing, so it is replayed by subscribeAllTopics even
        // if the broker is not connected now.
        processSubscribe(mqttTopic, mqttQos);
      }
    }

    void mqttUnsubscribe(JsonObject mqttMessage) {
      // example MQTT op unsubscribe message:
      // {"op":"unsubscribe","topic":"#"}
      JsonElement topicElement = mqttMessage.get("topic");
      // The topic leaves the replay set even when the broker is not connected and no unsubscribe
      // is sent.
      if (topicElement.isJsonPrimitive()) {
        String mqttTopic = topicElement.getAsString().trim();
        
        // default qos 0 if no qos is specified
        int mqttQos = 0;
        JsonElement qosElement = mqttMessage.get("qos");
        if (qosElement != null) {
          if (qosElement.isJsonPrimitive()) {
            JsonPrimitive qosPrimitive = qosElement.getAsJsonPrimitive();
            if (qosPrimitive.isNumber()) {
              mqttQos = qosPrimitive.getAsInt();
            }
          }
        }
        // remove topic
        subscriptionSet.remove(mqttTopic);
        processUnsubscribe(mqttTopic, mqttQos);
      }
    }

    /**
     * Only a JSON object payload is published; strings and arrays are rejected. The object is
     * re-serialised by Gson, so the input's spacing and formatting are not kept.
     */
    void mqttPublish(JsonObject mqttMessage) {
      // Example MQTT op publish message:
      // {"op":"publish","topic":"#","payload":{"name":"Test MQTT","sequence":1,"worker":5,"broker":"TCP Connector","destination":"/Test MQTT/BMqttDemo","bytesQos0":22,"timestampMs":1588492147582,"time":"2020-05-03 11:22:12"},"qos":0,"retained":true}
      if (mqttMessage.has("topic") && mqttMessage.has("payload")) {
        // valid topic and payload
        JsonElement topicElement = mqttMessage.get("topic");
        JsonElement payloadElement = mqttMessage.get("payload");
        if (topicElement.isJsonPrimitive() && payloadElement.isJsonObject()) {
          // MQTT message accept payload JSON object (not primitive)
          String topicStr = topicElement.getAsString();
          String payloadStr = payloadElement.toString();
          MqttMessage publishMessage = new MqttMessage(payloadStr.getBytes(StandardCharsets.UTF_8));

          // qos is set only when specified
          if (mqttMessage.has("qos")) { 
            JsonElement qosElement = mqttMessage.get("qos");
            if (qosElement.isJsonPrimitive()) {
              // Matches the raw JSON text, so only the bare numbers 1 and 2 select those levels;
              // "2" as a string or 2.0 gives qos 0.
              switch (qosElement.toString()) {
                case "2":
                  publishMessage.setQos(2);
                  break;
                case "1":
                  publishMessage.setQos(1);
                  break;
                default:
                  publishMessage.setQos(0);
                  break;
              }
            }
          }

          // retained is set only when specified as a boolean
          if (mqttMessage.has("retained")) { 
            JsonElement retainedElement = mqttMessage.get("retained");
            // A quoted "true" is ignored and the MqttMessage default is kept.
            if (retainedElement.isJsonPrimitive()) {
              JsonPrimitive retainedPrimitive = retainedElement.getAsJsonPrimitive();
              if (retainedPrimitive.isBoolean()) {
                publishMessage.setRetained(retainedPrimitive.getAsBoolean());
              }
            }
          }
          // No completion listener is given, so publish failures after this call are not reported
          // here.
          broker.publish(topicStr, publishMessage, null);
          // log message data only when enabled
          if (getDebugDataEnabled()) {
            debugMsg("Router out [" + topicStr + "] " + payloadStr);
           }
        } else {
          // debug invalid station message
          debugMsg("Router invalid publish message types");
        }
      } else {
        // debug invalid station message
       debugMsg("Router invalid publish message contents");
      }  
    }
  }

////////////////////////////////////////////////////////////////
// utility methods
////////////////////////////////////////////////////////////////

  public void debugMsg(String messageText) {
    // Logged at finest, so the logger level must also allow finest for these to appear.
    if (getDebugEnabled()) {
      log.finest(logPrefix + "[" + getName() + "] " + messageText);
    }
  }

  public void errorMsg(String messageText) {
    log.severe(logPrefix + "[" + getName() + "] " + messageText);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  @Override
  public BIcon getIcon() { return ICON; }
  private static final BIcon ICON = BIcon.make("module://ossEasyMqtt/icons/gear.png");

  private BOssMqttBroker broker = null;
  private MqttRouterTask routerTask;
  // Written by the threads that start and stop the task and read by the router task loop, hence
  // volatile.
  private volatile boolean abortRouterTask = false;

  private long droppedIncomingMessageCount = 0L;

  // routeLink and linkComponent are written on the router and action threads and read on the MQTT
  // client thread during delivery.
  private BLink routeLink = null;
  private BComponent linkComponent = null;

  // broker log prefix used in logs, configured on start
  private String logPrefix = "null";

  // incoming MQTT message router

  private final LinkedBlockingQueue<String> incomingQueue = new LinkedBlockingQueue<String>(INCOMING_MESSAGE_QUEUE_SIZE);
  private final MqttSubscriptionCallbackHandler callbackHandler = new MqttSubscriptionCallbackHandler();
  // Topics to subscribe again through subscribeAllTopics; added on subscribe, removed on
  // unsubscribe.
  private final HashSet<String> subscriptionSet = new HashSet<String>();

  // message queue sizing
  public static final int INCOMING_MESSAGE_QUEUE_SIZE = 10000;

  // logging
  private static final Logger log = OssEasyMqttLog.getLog();
}

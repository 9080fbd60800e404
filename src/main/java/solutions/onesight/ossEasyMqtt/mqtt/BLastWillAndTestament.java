package solutions.onesight.ossEasyMqtt.mqtt;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Last Will and Testament
 *
 */
@NiagaraType
@NiagaraProperties(
    {
        // Defaults are an empty topic and message, QoS at most once, and not retained. None of
        // these properties carries slot flags.
        @NiagaraProperty(
            name = "topic",
            type = "String",
            defaultValue = ""
        ),
        @NiagaraProperty(
            name = "message",
            type = "String",
            defaultValue = "",
            facets = {
                @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.make( true )"),
                @Facet(name = "BFacets.FIELD_WIDTH", value = "BInteger.make( 70 )")
            }
        ),
        @NiagaraProperty(
            name = "qos",
            type = "BMqttQos",
            defaultValue = "BMqttQos.AtMostOnce"
        ),
        @NiagaraProperty(
            name = "retained",
            type = "boolean",
            defaultValue = "false"
        )
    }
)
public class BLastWillAndTestament  extends BComponent {

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "topic"

  /**
   * Slot for the {@code topic} property.
   * @see #getTopic
   * @see #setTopic
   */
  public static final Property topic = newProperty(0, "", null);
  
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

  //region Property "message"

  /**
   * Slot for the {@code message} property.
   * @see #getMessage
   * @see #setMessage
   */
  public static final Property message = newProperty(0, "", BFacets.make(BFacets.make("multiLine", BBoolean.make(true)), BFacets.make("fieldWidth", BInteger.make(70))));
  
  /**
   * Get the {@code message} property.
   * @see #message
   */
  public String getMessage() { return getString(message); }
  
  /**
   * Set the {@code message} property.
   * @see #message
   */
  public void setMessage(String v) { setString(message, v, null); }
  
  //endregion Property "message"

  //region Property "qos"

  /**
   * Slot for the {@code qos} property.
   * @see #getQos
   * @see #setQos
   */
  public static final Property qos = newProperty(0, BMqttQos.AtMostOnce, null);
  
  /**
   * Get the {@code qos} property.
   * @see #qos
   */
  public BMqttQos getQos() { return (BMqttQos)get(qos); }
  
  /**
   * Set the {@code qos} property.
   * @see #qos
   */
  public void setQos(BMqttQos v) { set(qos, v, null); }
  
  //endregion Property "qos"

  //region Property "retained"

  /**
   * Slot for the {@code retained} property.
   * @see #getRetained
   * @see #setRetained
   */
  public static final Property retained = newProperty(0, false, null);
  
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

  //region Type

  @Override
  public Type getType() { return TYPE; }
  // The type is loaded once per class; the framework uses it to identify and create this
  // component.
  public static final Type TYPE = Sys.loadType(BLastWillAndTestament.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public BIcon getIcon() {
    // The icon is loaded from this module's own resources.
    return BIcon.make("module://ossEasyMqtt/icons/lwt.png");
  }
}

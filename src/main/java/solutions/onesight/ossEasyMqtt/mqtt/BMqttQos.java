/*
 * Fixed MQTT quality-of-service levels used by the last-will settings, with ordinals 0 to 2
 * matching the three MQTT QoS levels.
 */
package solutions.onesight.ossEasyMqtt.mqtt;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
    range = {
        @Range(value = "AtMostOnce", ordinal = 0),
        @Range(value = "AtLeastOnce", ordinal = 1),
        @Range(value = "ExactlyOnce", ordinal = 2)
    },
    defaultValue = "AtMostOnce"
)
public final class BMqttQos extends BFrozenEnum {

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final int AT_MOST_ONCE = 0;
  public static final int AT_LEAST_ONCE = 1;
  public static final int EXACTLY_ONCE = 2;

  
  public static final BMqttQos AtMostOnce = new BMqttQos(AT_MOST_ONCE);
  public static final BMqttQos AtLeastOnce = new BMqttQos(AT_LEAST_ONCE);
  public static final BMqttQos ExactlyOnce = new BMqttQos(EXACTLY_ONCE);

  
  // Looks up the shared instance by ordinal through the enum range, so callers receive the
  // constants below rather than new objects.
  public static BMqttQos make(int ordinal) { return (BMqttQos)AtMostOnce.getRange().get(ordinal, false); }
  // Looks up the instance by its tag name, for example "ExactlyOnce".
  public static BMqttQos make(String tag) { return (BMqttQos)AtMostOnce.getRange().get(tag); }

  private BMqttQos(int ordinal) { super(ordinal); }

  // The default is the lowest level, ordinal 0.
  public static final BMqttQos DEFAULT = AtMostOnce;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMqttQos.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}

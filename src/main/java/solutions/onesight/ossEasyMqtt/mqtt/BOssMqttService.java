package solutions.onesight.ossEasyMqtt.mqtt;

import javax.baja.driver.BDriverContainer;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BIcon;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BServiceContainer;

import solutions.onesight.ossEasyMqtt.license.OssEasyMqttLicense;
import solutions.onesight.ossEasyMqtt.log.OssEasyMqttLog;

///////////////////////////////////////////////////////////////////////////
// OSS Mqtt Service
///////////////////////////////////////////////////////////////////////////
//
// Adds MQTT brokers to the station database.
//
// ____
@NiagaraType
@NiagaraAction(
  name = "addBroker"
)

public class BOssMqttService
  extends BAbstractService {

///////////////////////////////////////////////////////////////
// Action overrides for baja action invoke methods
///////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code addBroker} action.
   * @see #addBroker
   */
  public static final Action addBroker = newAction(0, null);

  /**
   * Invoke the <code>addBroker</code> action.
   * @see #addBroker()
   */
  public void addBroker() { invoke(addBroker, null, null); }

  /**
   * Adds an MQTT broker.
   */
  public void doAddBroker() {
    // The trailing "?" lets add pick a unique name, so repeated calls give MqttBroker1,
    // MqttBroker2 and so on.
    add("MqttBroker1?", new BOssMqttBroker());
  }

////////////////////////////////////////////////////////////////
// Type management
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOssMqttService.class);

////////////////////////////////////////////////////////////////
// Override methods
////////////////////////////////////////////////////////////////

    /**
   * The started callback which checks the licence and the parent container.
   */
  @Override
  public void started() throws Exception {
    // The base service start runs before the checks, so a failure below still follows it.
    super.started();

    // Reapplied on every start so the flags on the inherited enabled slot hold whatever was saved.
    this.setFlags(BOssMqttService.enabled, 5);
    // Cleared first so a start that throws below leaves the service reported as invalid.
    serviceValid = false;

    // ensure license
    if (!OssEasyMqttLicense.checkLicense()) {
      // configFail records the reason in the service status before the exception aborts the start.
      configFail("ossEasyMQTT licence fault");
      throw new FeatureNotLicensedException("ossEasyMQTT");
    }

    // ensure we are in correct container
    if (!((getParent() instanceof BServiceContainer) || (getParent() instanceof BDriverContainer))) {
      // Only the services and drivers containers are accepted as parents.
      configFail("Invalid service parent");
      OssEasyMqttLog.error("OssMqttService must be placed in the services or drivers containers");
      throw new BajaRuntimeException("Invalid OssMqttService parent");
    }

    // Set only after both the licence and parent checks have passed.
    serviceValid = true;
    // mark service as ok
    configOk();
  }

  ////////////////////////////////////////////////////////////////
  // Supporting methods
  ////////////////////////////////////////////////////////////////

  public boolean isServiceValid() {return serviceValid; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  @Override
  public BIcon getIcon() { return ICON; }
  private static final BIcon ICON = BIcon.make("module://ossEasyMqtt/icons/oss-icon-16.png");

  @Override
  public Type[] getServiceTypes() { return serviceTypes; }
  /**
   * The service registers under its own type, so lookups by BOssMqttService.TYPE find this
   * instance.
   */
  private static final Type[] serviceTypes = { BOssMqttService.TYPE };

  private boolean serviceValid = false;

}

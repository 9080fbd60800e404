package solutions.onesight.ossEasyMqtt.mqtt;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;

import org.junit.jupiter.api.AfterEach;

import solutions.onesight.ossEasyMqtt.license.OssEasyMqttLicense;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Builds and starts a station as a saved one would be: the module's OssMqttService under Services,
 * optionally holding saved brokers. Stops it after each test.
 */
abstract class StationTestBase
{
  protected BStation station;
  protected BOssMqttService service;
  protected TestMqttBroker mqtt;

  protected BStation startStation(BComponent... savedUnderService)
  {
    station = new BStation("testStation");
    service = new BOssMqttService();
    for (BComponent saved : savedUnderService) service.add("MqttBroker1?", saved);
    station.getServices().add("OssMqttService", service);
    station.start();
    return station;
  }

  /**
   * Begins behind the licence: after the station has started and the licence was refused, sets the
   * licence state and the started service's validity by reflection.
   */
  protected void beginBehindLicence(boolean unlimited, int brokerLimit, boolean serviceValid) throws Exception
  {
    assertEquals(false, OssEasyMqttLicense.isLicensed());
    setField(OssEasyMqttLicense.class, null, "licensed", true);
    setField(OssEasyMqttLicense.class, null, "licenseBrokerUnlimited", unlimited);
    setField(OssEasyMqttLicense.class, null, "licenseBrokerLimit", brokerLimit);
    setField(BOssMqttService.class, service, "serviceValid", serviceValid);
  }

  protected void beginBehindLicence() throws Exception
  {
    beginBehindLicence(true, 0, true);
  }

  private static void setField(Class<?> cls, Object target, String name, Object value) throws Exception
  {
    Field field = cls.getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }

  /** A broker added by the user through the service's addBroker action. */
  protected BOssMqttBroker addBroker()
  {
    int before = service.getChildren(BOssMqttBroker.class).length;
    service.addBroker();
    return service.getChildren(BOssMqttBroker.class)[before];
  }

  /** Points a broker's connection at 127.0.0.1 and the port, without security. */
  static BOssMqttBroker toLocalPort(BOssMqttBroker broker, int port)
  {
    broker.getConnection().setBrokerHost("127.0.0.1");
    broker.getConnection().setBrokerPort(port);
    broker.getConnection().setSecurity(BSecurityOption.Anonymous);
    return broker;
  }

  /** A started station behind the licence, and a fresh MQTT broker. */
  protected void startWithMqtt() throws Exception
  {
    mqtt = new TestMqttBroker();
    startStation();
    beginBehindLicence();
  }

  /** A broker added by the user and pointed at the fresh MQTT broker, not yet connected. */
  protected BOssMqttBroker brokerBehindLicence() throws Exception
  {
    startWithMqtt();
    return toLocalPort(addBroker(), mqtt.port);
  }

  /**
   * A station behind the licence with a broker connected to a fresh MQTT broker, once its publisher
   * task takes messages.
   */
  protected BOssMqttBroker connectedBroker(String... subscriberTopics) throws Exception
  {
    BOssMqttBroker broker = brokerBehindLicence();
    for (String topic : subscriberTopics)
    {
      broker.addSubscriber();
      broker.getChildren(BOssMqttSubscriber.class)[broker.getChildren(BOssMqttSubscriber.class).length - 1].setTopic(topic);
    }
    broker.connect();
    await("connected", broker::getConnected);
    try (TestMqttBroker.Peer probe = mqtt.peer().subscribe("probe"))
    {
      while (probe.next(100) == null) broker.publish("probe", new byte[] { 1 }, 0, false, null);
    }
    return broker;
  }

  static void await(String what, BooleanSupplier condition)
  {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
      try
      {
        Thread.sleep(20);
      }
      catch (InterruptedException e)
      {
        throw new RuntimeException(e);
      }
    }
  }

  @AfterEach
  void stopStation()
  {
    if (station != null) station.stop();
    if (mqtt != null) mqtt.close();
  }
}

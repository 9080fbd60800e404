/*
 * Checks how the service and its brokers start under the licence conditions set by
 * beginBehindLicence. Without that call the service faults. With it, brokers added by action get
 * numbered names and start idle and ok. A broker faults when it is saved in the station before the
 * licence, placed outside the service, placed under an invalid service, or past the broker limit.
 */
package solutions.onesight.ossEasyMqtt.mqtt;

import javax.baja.status.BStatus;
import javax.baja.sys.BStation;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 1 to 3: the service and broker starts and their checks. */
class ServiceAndBrokerStartTest extends StationTestBase
{
  @Test
  void serviceStartRefusesTheLicence()
  {
    startStation();

    // The service faults with the licence cause and reports itself as invalid.
    assertEquals(BStatus.fault, service.getStatus());
    assertEquals("ossEasyMQTT licence fault", service.getFaultCause());
    assertEquals(false, service.isServiceValid());
  }

  @Test
  void addBrokerAddsNumberedStartedBrokers() throws Exception
  {
    startStation();
    beginBehindLicence();

    // Names are numbered in order of adding, MqttBroker1 then MqttBroker2.
    service.addBroker();
    service.addBroker();

    BOssMqttBroker[] brokers = service.getChildren(BOssMqttBroker.class);
    assertEquals(2, brokers.length);
    assertEquals("MqttBroker1", brokers[0].getName());
    assertEquals("MqttBroker2", brokers[1].getName());
    for (BOssMqttBroker broker : brokers)
    {
      assertTrue(broker.isRunning());
      assertEquals(BStatus.ok, broker.getStatus());
      assertEquals("Idle", broker.getCurrentState());
    }
  }

  @Test
  void brokerStartedBeforeTheLicenceIsNotLicensed()
  {
    BOssMqttBroker saved = new BOssMqttBroker();
    // The broker is already in the station when it starts, before beginBehindLicence runs, so it
    // shows the not-licensed cause both as its fault cause and as its state text.
    startStation(saved);

    assertTrue(saved.getStatus().isFault());
    assertEquals("ossEasyMqtt is not licensed", saved.getFaultCause());
    assertEquals("ossEasyMqtt is not licensed", saved.getCurrentState());
  }

  @Test
  void brokerStartChecksBehindTheLicence() throws Exception
  {
    startStation();
    beginBehindLicence();

    assertEquals(BStatus.ok, addBroker().getStatus());

    BOssMqttBroker disabled = new BOssMqttBroker();
    disabled.setEnabled(false);
    // A disabled broker gets disabled status rather than ok; the question mark gives it a unique
    // name beside the existing MqttBroker1.
    service.add("MqttBroker1?", disabled);
    assertEquals(BStatus.disabled, disabled.getStatus());

    BOssMqttBroker outside = new BOssMqttBroker();
    // Under the drivers rather than the service, the broker faults with "Invalid parent".
    station.getDrivers().add("MqttBroker", outside);
    assertEquals(BStatus.fault, outside.getStatus());
    assertEquals("Invalid parent", outside.getFaultCause());
  }

  @Test
  void brokerUnderAnInvalidServiceFaults() throws Exception
  {
    startStation();
    // With these licence arguments the service is invalid, so a broker added under it faults with
    // "Invalid service".
    beginBehindLicence(true, 0, false);

    BOssMqttBroker broker = addBroker();

    assertEquals(BStatus.fault, broker.getStatus());
    assertEquals("Invalid service", broker.getFaultCause());
  }

  @Test
  void brokerPastTheLicenceLimitFaults() throws Exception
  {
    startStation();
    // With these arguments only one broker fits: the first is ok and the second faults over the
    // limit.
    beginBehindLicence(false, 1, true);

    BOssMqttBroker first = addBroker();
    BOssMqttBroker second = addBroker();

    assertEquals(BStatus.ok, first.getStatus());
    assertEquals(BStatus.fault, second.getStatus());
    assertEquals("Broker license limit exceeded", second.getFaultCause());
  }
}

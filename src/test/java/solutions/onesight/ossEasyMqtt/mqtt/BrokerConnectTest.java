/*
 * Runs a broker against a real test MQTT broker. It covers connecting at station start, by action
 * and by enabling; disconnecting by action, by disabling and by station stop; a distinct fault
 * cause for each connect failure; and a username and password login. Two helpers gather the checks
 * for a settled connected broker and a settled faulted one. Both wait first, because connection
 * state changes asynchronously.
 */
package solutions.onesight.ossEasyMqtt.mqtt;

import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 4 to 7: connect, disconnect, connect failures and login against a real broker. */
class BrokerConnectTest extends StationTestBase
{
  /**
   * Connected means the flag, the "Connected" state text, ok status, a last connect time, and the
   * test broker seeing the configured client identifier.
   */
  private void assertConnected(BOssMqttBroker broker)
  {
    await("connected", broker::getConnected);
    assertEquals("Connected", broker.getCurrentState());
    assertEquals(BStatus.ok, broker.getStatus());
    assertFalse(broker.getLastConnectTime().isNull());
    assertTrue(mqtt.hasClient(broker.getConnection().getClientIdentifier()));
  }

  private void assertFault(BOssMqttBroker broker, String faultCause)
  {
    // until the failure is handled to its end (client released), so a next connect isn't ignored
    await("fault " + faultCause, () -> faultCause.equals(broker.getFaultCause()) && broker.getMqttClient() == null);
    assertTrue(broker.getStatus().isFault());
    assertEquals("Disconnected", broker.getCurrentState());
    assertFalse(broker.getConnected());
  }

  @Test
  void connectsAtSteadyStateAndPublishes() throws Exception
  {
    startWithMqtt();
    // The broker is configured before it is added, so adding it to the running service is enough
    // to connect it, with no connect action.
    BOssMqttBroker broker = toLocalPort(new BOssMqttBroker(), mqtt.port);

    try (TestMqttBroker.Peer peer = mqtt.peer().subscribe("site/#"))
    {
      // The trailing question mark asks the platform to make the name unique among the service's
      // children.
      service.add("MqttBroker1?", broker);
      assertConnected(broker);

      String[] got = null;
      // Tries up to 50 times with 200 ms waits, about 10 seconds, because the peer's subscription
      // may not yet be active when the first publish goes out.
      for (int i = 0; i < 50 && got == null; i++)
      {
        broker.publish("site/a", "hello".getBytes(), 1, false, null);
        got = peer.next(200);
      }
      assertNotNull(got);
      assertEquals("site/a", got[0]);
      assertEquals("hello", got[1]);
    }
  }

  @Test
  void connectsByActionAndByEnablingAndDisconnects() throws Exception
  {
    BOssMqttBroker broker = brokerBehindLicence();
    assertFalse(broker.getConnected());

    broker.connect();
    assertConnected(broker);

    // Disconnect by action is checked without waiting: flag, state text and down status are set by
    // the time it returns.
    broker.disconnect();
    assertFalse(broker.getConnected());
    assertEquals("Disconnected", broker.getCurrentState());
    assertTrue(broker.getStatus().isDown());
    BAbsTime disconnected = broker.getLastDisconnectTime();
    assertFalse(disconnected.isNull());
    // A second disconnect must leave the last disconnect time alone; the short sleep makes a newly
    // taken time differ from the stored one.
    Thread.sleep(5);
    broker.disconnect();
    assertEquals(disconnected, broker.getLastDisconnectTime());
    // The client leaves the test broker asynchronously, so this waits before the enable cycle
    // reconnects.
    await("client gone", () -> !mqtt.hasClient(broker.getConnection().getClientIdentifier()));

    // Toggling enabled reconnects. Disabling then disconnects, marks the status both down and
    // disabled, and stamps a new disconnect time.
    broker.setEnabled(false);
    broker.setEnabled(true);
    assertConnected(broker);
    broker.setEnabled(false);
    assertFalse(broker.getConnected());
    assertTrue(broker.getStatus().isDown());
    assertTrue(broker.getStatus().isDisabled());
    assertNotEquals(disconnected, broker.getLastDisconnectTime());
  }

  @Test
  void stationStopDisconnects() throws Exception
  {
    BOssMqttBroker broker = brokerBehindLicence();
    broker.connect();
    assertConnected(broker);

    // Stopping the station disconnects before stop returns; nothing below waits.
    station.stop();

    assertFalse(broker.getConnected());
    assertEquals("Disconnected", broker.getCurrentState());
    assertTrue(broker.getStatus().isDown());
    assertFalse(broker.getLastDisconnectTime().isNull());
  }

  @Test
  void connectFailuresSayWhich() throws Exception
  {
    BOssMqttBroker broker = brokerBehindLicence();

    // The failures are checked in turn on one broker. Each waits in assertFault until the client
    // is released before the next connect.
    broker.getConnection().setBrokerHost("");
    broker.connect();
    assertFault(broker, "Invalid empty broker host");

    // Ports 0 and 65536 lie outside 1 to 65535 and get their own cause, not a connect failure.
    toLocalPort(broker, 0).connect();
    assertFault(broker, "Invalid broker port");
    toLocalPort(broker, 65536).connect();
    assertFault(broker, "Invalid broker port");

    // Login security with no username set faults with its own cause instead of attempting the
    // login.
    toLocalPort(broker, mqtt.port).getConnection().setSecurity(BSecurityOption.Login);
    broker.connect();
    assertFault(broker, "Connect failed, username empty");

    // A name under the reserved .invalid domain cannot resolve, which gives the unknown host
    // cause.
    toLocalPort(broker, mqtt.port).getConnection().setBrokerHost("no-such-host.invalid");
    broker.connect();
    assertFault(broker, "Connect failed: Unknown Host");

    // Nothing listens on a fresh free port, so the socket connect is refused.
    toLocalPort(broker, TestMqttBroker.freePort()).connect();
    assertFault(broker, "Connect failed: SocketException: Connection refused");
  }

  @Test
  void highestPortIsAccepted() throws Exception
  {
    startStation();
    beginBehindLicence();
    // 65535 passes configValid. The attempt still ends in a connect failure whose detail can vary,
    // so only the prefix is checked.
    BOssMqttBroker broker = toLocalPort(addBroker(), 65535);
    assertTrue(broker.getConnection().configValid());

    broker.connect();

    await("connect attempt", () -> !broker.getFaultCause().isEmpty());
    assertTrue(broker.getFaultCause().startsWith("Connect failed"), broker.getFaultCause());
  }

  @Test
  void loginIsSentAndChecked() throws Exception
  {
    // Builds a password file holding the line user:<hex of the SHA-256 of the password>, for a
    // test broker started with anonymous access turned off.
    java.io.File passwords = java.io.File.createTempFile("passwords", ".txt");
    passwords.deleteOnExit();
    byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest("secret".getBytes());
    StringBuilder hex = new StringBuilder();
    for (byte b : hash) hex.append(String.format("%02x", b));
    java.nio.file.Files.write(passwords.toPath(), ("user:" + hex + "\n").getBytes());
    // Replaces the default test broker before the station starts, so the broker added below
    // connects to this one.
    mqtt = new TestMqttBroker("allow_anonymous", "false", "password_file", passwords.getPath());
    startStation();
    beginBehindLicence();
    BOssMqttBroker broker = toLocalPort(addBroker(), mqtt.port);
    broker.getConnection().setSecurity(BSecurityOption.Login);

    broker.getConnection().setLogin(new BUsernameAndPassword("user", BPassword.make("wrong")));
    broker.connect();
    // A wrong password is refused at connect, and the failure is handled to its end before the
    // right one is tried.
    await("refused", () -> broker.getStatus().isFault() && broker.getMqttClient() == null);
    assertTrue(broker.getFaultCause().startsWith("Connect failed: "), broker.getFaultCause());
    assertFalse(broker.getConnected());

    broker.getConnection().setLogin(new BUsernameAndPassword("user", BPassword.make("secret")));
    broker.connect();
    assertConnected(broker);
  }
}

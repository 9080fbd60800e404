/*
 * Shows that a broker writes alarm records to the station's alarm service only once alarms are
 * enabled, and that broker statistics track the sizes of published and received payloads and clear
 * on reset. Alarm records are read back by index in the order they were added, so 0, 1 and 2 are
 * the fault, the return to normal and the manual toNormal. The statistics test drives traffic
 * through a peer on the test broker and waits for the counters, which update asynchronously,
 * before asserting.
 */
package solutions.onesight.ossEasyMqtt.mqtt;

import java.util.List;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.sys.Flags;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 10 and 11: broker alarms and broker statistics. */
class BrokerAlarmAndStatisticsTest extends StationTestBase
{
  /**
   * Reads the records held by the service named AlarmService; the indexed checks below rely on
   * their order of arrival.
   */
  private List<BAlarmRecord> alarms()
  {
    return ((BAlarmService)station.getServices().get("AlarmService")).getRecords();
  }

  @Test
  void alarmsAreRoutedOnlyWhenEnabled() throws Exception
  {
    startWithMqtt();
    // Nothing listens on a fresh free port, so the connect is refused and the broker faults.
    BOssMqttBroker broker = toLocalPort(addBroker(), TestMqttBroker.freePort());

    broker.connect();
    // Also waits for the client to be released, so the next connect is not ignored.
    await("refused", () -> broker.getStatus().isFault() && broker.getMqttClient() == null);
    // With alarms disabled, neither the fault nor a manual toNormal adds a record or sets a last
    // alarm time.
    broker.getAlarm().toNormal();
    assertEquals(0, alarms().size());
    assertTrue(broker.getAlarm().getLastAlarmTime().isNull());

    broker.getAlarm().setAlarmEnabled(true);
    broker.connect();
    // Waits for the first alarm time and for the failed client to be released before reading the
    // fault record.
    await("fault alarm", () -> !broker.getAlarm().getLastAlarmTime().isNull() && broker.getMqttClient() == null);
    BAlarmRecord fault = alarms().get(0);
    assertEquals(BSourceState.fault, fault.getSourceState());
    assertEquals("Fault: " + broker.getFaultCause(), fault.getAlarmData().get("msgText").toString());
    assertEquals("OssMqttService/MqttBroker1", fault.getAlarmData().get("sourceName").toString());
    assertTrue(fault.getAckRequired());
    // The alarm source is the broker's slot ord under the service.
    assertEquals("station:|slot:/Services/OssMqttService/MqttBroker1", fault.getSource().get(0).toString());

    // Pointing the broker at the live test broker's port clears the fault, and that shows up as a
    // second record, of normal state, with the text "OK".
    toLocalPort(broker, mqtt.port).connect();
    await("normal alarm", () -> alarms().size() == 2);
    assertEquals(BSourceState.normal, alarms().get(1).getSourceState());
    assertEquals("OK", alarms().get(1).getAlarmData().get("msgText").toString());

    // A manual toNormal with alarms enabled adds a third normal record even though the broker is
    // already normal.
    broker.getAlarm().toNormal();
    assertEquals(3, alarms().size());
    assertEquals(BSourceState.normal, alarms().get(2).getSourceState());
  }

  @Test
  void statisticsCountTrafficAndReset() throws Exception
  {
    BOssMqttBroker broker = brokerBehindLicence();
    broker.addSubscriber();
    ((BOssMqttSubscriber)broker.get("Subscriber1")).setTopic("stats/in");
    BBrokerStatistics stats = broker.getStatistics();
    // The statistics slots start hidden. After counting they carry only READONLY, and reset hides
    // them again.
    assertEquals(Flags.HIDDEN, stats.getFlags(BBrokerStatistics.publishMessageCount) & Flags.HIDDEN);
    broker.connect();
    await("connected", broker::getConnected);

    try (TestMqttBroker.Peer peer = mqtt.peer().subscribe("stats/out"))
    {
      while (peer.next(200) == null) broker.publish("stats/out", "12345".getBytes(), 1, false, null);
      // back to back, so the second waits in the queue while the first is sent
      broker.publish("stats/out", "12345".getBytes(), 1, false, null);
      // The 3-byte message sets the publish minimum, and the 5-byte ones set the maximum.
      broker.publish("stats/out", "123".getBytes(), 1, false, null);
      peer.next(5000);
      peer.publish("stats/in", "1234567", 0, false);
      peer.publish("stats/in", "12", 0, false);

      // Worked numbers: publish sizes are 5 for each probe and the back-to-back message, and 3 for
      // the last one, so min 3, max 5, total 5 × (count − 1) + 3. Received sizes are 7 and 2, so
      // total 9, min 2, max 7.
      await("statistics", () -> stats.getPublishMinSize() == 3 && stats.getReceiveMessageCount() == 2
          && stats.getMaxPublishQueueSize() >= 1);
      assertEquals(3, stats.getPublishMinSize());
      assertEquals(5, stats.getPublishMaxSize());
      assertEquals(5 * (stats.getPublishMessageCount() - 1) + 3, stats.getPublishTotalBytes(), 0.0);
      assertEquals(9, stats.getReceiveTotalBytes(), 0.0);
      assertEquals(2, stats.getReceiveMinSize());
      assertEquals(7, stats.getReceiveMaxSize());
      assertEquals(Flags.READONLY, stats.getFlags(BBrokerStatistics.publishMessageCount));
      assertEquals(Flags.READONLY, stats.getFlags(BBrokerStatistics.receiveMaxSize));
    }

    // Reset zeroes counts, totals and the queue maximum, and sets the minimum sizes to -1 rather
    // than 0.
    stats.reset();

    assertEquals(0, stats.getPublishMessageCount(), 0.0);
    assertEquals(0, stats.getReceiveTotalBytes(), 0.0);
    assertEquals(-1, stats.getPublishMinSize());
    assertEquals(0, stats.getMaxPublishQueueSize());
    assertEquals(Flags.READONLY | Flags.HIDDEN, stats.getFlags(BBrokerStatistics.publishMessageCount));
    assertEquals(Flags.READONLY | Flags.HIDDEN, stats.getFlags(BBrokerStatistics.receiveMaxSize));
  }
}

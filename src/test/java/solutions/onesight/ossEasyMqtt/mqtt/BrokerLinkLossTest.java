/*
 * Puts a relay between the station's broker and the test broker, so a test can cut the link under
 * a connected client. The first test shows that the last will reaches a subscriber when the link
 * drops, and that the LWT slot is shown only while it is enabled. The second shows that a lost
 * link faults the broker, raises an alarm, reconnects and brings a subscriber back.
 */
package solutions.onesight.ossEasyMqtt.mqtt;

import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.sys.Flags;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 8 and 9: the last will, and a lost link with automatic reconnect. */
class BrokerLinkLossTest extends StationTestBase
{
  @Test
  void lastWillReachesSubscribersWhenTheLinkDrops() throws Exception
  {
    startWithMqtt();
    // The broker connects to the relay's port rather than the test broker's, so cutting the relay
    // drops the connection without a clean disconnect.
    try (TestMqttBroker.Relay relay = mqtt.new Relay(); TestMqttBroker.Peer peer = mqtt.peer().subscribe("will/#"))
    {
      BOssMqttBroker broker = toLocalPort(addBroker(), relay.port);
      assertEquals(Flags.HIDDEN, broker.getFlags(BOssMqttBroker.LWT) & Flags.HIDDEN);
      broker.setEnableLWT(true);
      assertEquals(0, broker.getFlags(BOssMqttBroker.LWT) & Flags.HIDDEN);
      broker.getLWT().setTopic("will/station");
      // The degree sign checks that a non-ASCII will message arrives with its characters intact.
      broker.getLWT().setMessage("gone \u00b0");
      broker.getLWT().setQos(BMqttQos.AtLeastOnce);

      broker.connect();
      await("connected", broker::getConnected);
      relay.cut();

      // The test broker sends the will once it notices the client is gone; up to 10 seconds are
      // allowed for that.
      assertArrayEquals(new String[] { "will/station", "gone \u00b0" }, peer.next(10000));
      broker.setEnableLWT(false);
      assertEquals(Flags.HIDDEN, broker.getFlags(BOssMqttBroker.LWT) & Flags.HIDDEN);
    }
  }

  @Test
  void lostLinkFaultsAlarmsAndReconnectsSubscribers() throws Exception
  {
    startWithMqtt();
    try (TestMqttBroker.Relay relay = mqtt.new Relay(); TestMqttBroker.Peer peer = mqtt.peer())
    {
      BOssMqttBroker broker = toLocalPort(addBroker(), relay.port);
      // With a clean session the test broker keeps no subscription across the reconnect, so a
      // received message shows the subscriber subscribed again.
      broker.getConnection().setCleanSession(true);
      broker.getAlarm().setAlarmEnabled(true);
      broker.addSubscriber();
      BOssMqttSubscriber subscriber = (BOssMqttSubscriber)broker.get("Subscriber1");
      subscriber.setTopic("site/temp");
      broker.connect();
      await("subscribed", subscriber::getSubscribed);

      relay.cut();

      await("lost", () -> !broker.getConnected());
      assertTrue(broker.getStatus().isDown());
      assertTrue(broker.getStatus().isFault());
      assertEquals("Disconnected", broker.getCurrentState());
      assertFalse(broker.getFaultCause().isEmpty());
      BAlarmService alarms = (BAlarmService)station.getServices().get("AlarmService");
      // Record 0 is the fault alarm for the lost link; record 1, checked after the reconnect, is
      // its return to normal.
      assertEquals(BSourceState.fault, alarms.getRecords().get(0).getSourceState());

      await("reconnected", () -> "Connected".equals(broker.getCurrentState()));
      // Keeps publishing, up to 50 times with 200 ms waits, because the resubscription can
      // complete after the state already reads "Connected".
      for (int i = 0; i < 50 && !"21.5".equals(subscriber.getMessageOut()); i++)
      {
        peer.publish("site/temp", "21.5", 0, false);
        Thread.sleep(200);
      }
      assertEquals("21.5", subscriber.getMessageOut());
      assertEquals(BSourceState.normal, alarms.getRecords().get(1).getSourceState());
      assertNotNull(broker.getLastConnectTime());
    }
  }
}

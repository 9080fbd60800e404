/*
 * Covers publishers on a connected broker. It checks publishing on a change of messageIn and by
 * action, with qos and retain; the rules that drop or refuse a publish; the order of a burst; no
 * resend of a message still in flight after the wait; and the resets. A BUserComponent linked to
 * publishComplete counts completions, and a peer subscribed on the test broker shows what actually
 * left the station.
 */
package solutions.onesight.ossEasyMqtt.mqtt;

import javax.baja.status.BStatus;
import javax.baja.sys.BLink;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 13 to 15: publishing, the publish rules and the resets. */
class PublisherTest extends StationTestBase
{
  /**
   * Returns the newest publisher, the last of the broker's publisher children, after setting its
   * topic.
   */
  private BOssMqttPublisher addPublisher(BOssMqttBroker broker, String topic)
  {
    broker.addPublisher();
    BOssMqttPublisher[] publishers = broker.getChildren(BOssMqttPublisher.class);
    BOssMqttPublisher publisher = publishers[publishers.length - 1];
    publisher.setTopic(topic);
    return publisher;
  }

  @Test
  void publishesOnChangeAndByAction() throws Exception
  {
    BOssMqttBroker broker = connectedBroker();
    BOssMqttPublisher publisher = addPublisher(broker, "site/p");
    publisher.setQos(BMqttQos.AtLeastOnce);
    publisher.setRetained(true);
    BUserComponent user = new BUserComponent();
    station.add("User", user);
    // Links the publisher's publishComplete to the user's count action, so each completed publish
    // adds one to events.
    user.add("link?", new BLink(publisher, "publishComplete", "count"));

    try (TestMqttBroker.Peer peer = mqtt.peer().subscribe("site/#"))
    {
      publisher.setMessageIn("21.5 \u00b0C");
      assertArrayEquals(new String[] { "site/p", "21.5 \u00b0C" }, peer.next(5000));
      assertEquals(1, peer.messages.take().getQos());
      await("publish complete", () -> user.events.get() == 1);
      assertEquals(BStatus.ok, publisher.getStatus());
      assertFalse(publisher.getLastPublished().isNull());
      // "21.5 °C" is 7 characters, but 8 bytes go out because the degree sign takes two bytes in
      // UTF-8.
      assertEquals(7, publisher.getMessageSize());
      assertEquals(1, publisher.getStatistics().getPublishMessageCount(), 0.0);
      assertEquals(8, publisher.getStatistics().getPublishTotalBytes(), 0.0);

      publisher.publish();
      assertArrayEquals(new String[] { "site/p", "21.5 \u00b0C" }, peer.next(5000));
      await("second publish complete", () -> user.events.get() == 2);
    }
    try (TestMqttBroker.Peer late = mqtt.peer().subscribe("site/p"))
    {
      // Only a message the broker retained reaches a subscriber that came later.
      assertArrayEquals(new String[] { "site/p", "21.5 \u00b0C" }, late.next(5000));
    }
  }

  @Test
  void publishRulesDropMessages() throws Exception
  {
    BOssMqttBroker broker = connectedBroker();
    BOssMqttPublisher publisher = addPublisher(broker, "rules/p");

    try (TestMqttBroker.Peer peer = mqtt.peer().subscribe("#"))
    {
      // Three rules are checked in turn: an empty message with ignoreEmptyMessages set, a message
      // inside a 60 s minimum interval after "first", and a disabled publisher both on change and
      // by action. None of these may reach the peer, which the later next() shows by getting
      // "last" straight after "first".
      publisher.setIgnoreEmptyMessages(true);
      publisher.setMessageIn("first");
      assertArrayEquals(new String[] { "rules/p", "first" }, peer.next(5000));
      publisher.setMessageIn("");

      publisher.setMinPublishInterval(60000);
      publisher.setMessageIn("inside interval");
      publisher.setMinPublishInterval(0);

      publisher.setEnabled(false);
      publisher.setMessageIn("disabled");
      publisher.publish();
      publisher.setEnabled(true);

      // Each invalid topic is refused by the publish action with its own fault cause.
      String[][] invalid = { { "", "Invalid blank topic" }, { "a//b", "Invalid null topic level" },
          { "a/#", "Invalid topic wildcard (#)" }, { "a/+", "Invalid topic wildcard (+)" } };
      for (String[] topic : invalid)
      {
        publisher.setTopic(topic[0]);
        publisher.publish();
        assertTrue(publisher.getStatus().isFault());
        assertEquals(topic[1], publisher.getFaultCause());
      }

      publisher.setTopic("rules/p");
      publisher.setMessageIn("last");
      assertArrayEquals(new String[] { "rules/p", "last" }, peer.next(5000));
      // A valid publish brings the status back to ok.
      await("ok again", () -> publisher.getStatus().equals(BStatus.ok));
    }
  }

  @Test
  void noPublishIsDroppedWithoutAnInterval() throws Exception
  {
    BOssMqttBroker broker = connectedBroker();
    BOssMqttPublisher publisher = addPublisher(broker, "burst/p");

    try (TestMqttBroker.Peer peer = mqtt.peer().subscribe("burst/p"))
    {
      // With no minimum interval, 30 back-to-back changes must all arrive, in order.
      for (int i = 0; i < 30; i++) publisher.setMessageIn("v" + i);
      for (int i = 0; i < 30; i++) assertArrayEquals(new String[] { "burst/p", "v" + i }, peer.next(5000));
    }
  }

  @Test
  void messageStillInFlightAfterTheWaitIsNotSentAgain() throws Exception
  {
    startWithMqtt();
    try (TestMqttBroker.Relay relay = mqtt.new Relay(); TestMqttBroker.Peer peer = mqtt.peer().subscribe("flight/#"))
    {
      BOssMqttBroker broker = toLocalPort(addBroker(), relay.port);
      broker.getConnection().setCleanSession(true);
      BOssMqttPublisher publisher = addPublisher(broker, "flight/p");
      publisher.setQos(BMqttQos.AtLeastOnce);
      broker.connect();
      await("connected", broker::getConnected);
      while (peer.next(100) == null) broker.publish("flight/probe", new byte[] { 1 }, 0, false, null);

      // While the relay holds, the message still reaches the peer. Sleeping 11 s outlasts the
      // publisher's wait, and after release the peer must see no second copy within 3 s.
      relay.hold = true;
      publisher.setMessageIn("once");
      assertArrayEquals(new String[] { "flight/p", "once" }, peer.next(5000));
      Thread.sleep(11000);
      relay.hold = false;
      assertNull(peer.next(3000));
    }
  }

  @Test
  void resetsClearThePublisherAndItsStatistics() throws Exception
  {
    BOssMqttBroker broker = connectedBroker();
    BOssMqttPublisher publisher = addPublisher(broker, "reset/p");
    publisher.setIgnoreEmptyMessages(true);
    publisher.setMessageIn("abc");
    await("published", () -> !publisher.getLastPublished().isNull());
    BPublishStatistics stats = publisher.getStatistics();
    assertEquals(3, stats.getPublishMaxSize());

    // The publisher reset clears messageIn, the last published time and the message size. The
    // statistics reset zeroes count, total and maximum, sets the minimum to -1 and clears the last
    // publish time.
    publisher.reset();
    stats.reset();

    assertEquals("", publisher.getMessageIn());
    assertTrue(publisher.getLastPublished().isNull());
    assertEquals(0, publisher.getMessageSize());
    assertEquals(0, stats.getPublishMessageCount(), 0.0);
    assertEquals(0, stats.getPublishTotalBytes(), 0.0);
    assertEquals(-1, stats.getPublishMinSize());
    assertEquals(0, stats.getPublishMaxSize());
    assertTrue(stats.getLastPublishTime().isNull());
  }
}

package solutions.onesight.ossEasyMqtt.mqtt;

import javax.baja.status.BStatus;
import javax.baja.sys.BLink;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 16 to 18: subscribing, receiving, unsubscribing, the wildcard rules and the folder actions. */
class SubscriberTest extends StationTestBase
{
  private static BOssMqttSubscriber subscriber(BOssMqttBroker broker, String name)
  {
    return (BOssMqttSubscriber)broker.get(name);
  }

  /** Publishes until the subscriber shows the payload (a new subscription reaches the broker a little later). */
  private static void deliver(TestMqttBroker.Peer peer, String topic, String payload, BOssMqttSubscriber subscriber) throws Exception
  {
    for (int i = 0; i < 40 && !payload.equals(subscriber.getMessageOut()); i++)
    {
      peer.publish(topic, payload, 1, false);
      Thread.sleep(250);
    }
    assertEquals(payload, subscriber.getMessageOut());
  }

  /** Shows that the subscriber gets nothing: a later message on another topic arrives first. */
  private void assertNothingReceived(TestMqttBroker.Peer peer, String topic, BOssMqttSubscriber subscriber,
      BOssMqttSubscriber witness) throws Exception
  {
    String before = subscriber.getMessageOut();
    peer.publish(topic, "not for you", 1, false);
    deliver(peer, witness.getTopic(), "witness" + System.nanoTime(), witness);
    Thread.sleep(200);
    assertEquals(before, subscriber.getMessageOut());
  }

  @Test
  void subscribesAtConnectAndReceives() throws Exception
  {
    BOssMqttBroker broker = connectedBroker("site/temp", "site/witness");
    BOssMqttSubscriber temp = subscriber(broker, "Subscriber1");
    broker.addFolder();
    BOssMqttFolder folder = (BOssMqttFolder)broker.get("Folder1");
    BUserComponent user = new BUserComponent();
    station.add("User", user);
    user.add("link?", new BLink(temp, "updated", "count"));

    try (TestMqttBroker.Peer peer = mqtt.peer())
    {
      await("subscribed", temp::getSubscribed);
      deliver(peer, "site/temp", "warm", temp);
      temp.getStatistics().reset();
      int events = user.events.get();

      peer.publish("site/temp", "21.5 \u00b0C", 2, false);
      await("received", () -> "21.5 \u00b0C".equals(temp.getMessageOut()));
      assertEquals(8, temp.getMessageSize());
      assertEquals(BMqttQos.AtMostOnce, temp.getReceivedQos());
      assertFalse(temp.getRetained());
      assertFalse(temp.getLastUpdate().isNull());
      await("updated fired", () -> user.events.get() == events + 1);
      assertEquals(1, temp.getStatistics().getReceiveMessageCount(), 0.0);
      assertEquals(8, temp.getStatistics().getReceiveTotalBytes(), 0.0);
      await("broker statistics", () -> broker.getStatistics().getReceiveTotalBytes() >= 12);

      // subscribe action, inside a folder, with a retained message waiting
      peer.publish("site/kept", "kept", 1, true);
      folder.addSubscriber();
      BOssMqttSubscriber kept = (BOssMqttSubscriber)folder.get("Subscriber1");
      kept.setTopic("site/kept");
      kept.setSubscriptionQos(BMqttQos.AtLeastOnce);
      assertFalse(kept.getSubscribed());
      kept.subscribe();
      assertTrue(kept.getSubscribed());
      await("retained message", () -> "kept".equals(kept.getMessageOut()));
      assertEquals(BMqttQos.AtLeastOnce, kept.getReceivedQos());

      // subscribe on enable
      kept.setEnabled(false);
      kept.setTopic("site/enabled");
      kept.setEnabled(true);
      assertTrue(kept.getSubscribed());
      deliver(peer, "site/enabled", "on", kept);

      // reconnect within a second: still receiving once the old connection task has ended its
      // 10 s shutdown (longer here, as the broker closes the old link slowly)
      Thread[] connectionTasks = Thread.getAllStackTraces().keySet().stream()
          .filter(t -> "OSS-MqttConnectionTask".equals(t.getName())).toArray(Thread[]::new);
      broker.disconnect();
      broker.connect();
      await("reconnected", broker::getConnected);
      for (Thread old : connectionTasks)
        old.join(40000);
      deliver(peer, "site/temp", "after reconnect", temp);
    }
  }

  @Test
  void unsubscribeTopicChangeAndReset() throws Exception
  {
    BOssMqttBroker broker = connectedBroker("a/one", "a/witness");
    BOssMqttSubscriber one = subscriber(broker, "Subscriber1");
    BOssMqttSubscriber witness = subscriber(broker, "Subscriber2");

    try (TestMqttBroker.Peer peer = mqtt.peer())
    {
      await("subscribed", one::getSubscribed);
      deliver(peer, "a/one", "1", one);

      one.unsubscribe();
      assertFalse(one.getSubscribed());
      assertNothingReceived(peer, "a/one", one, witness);

      one.subscribe();
      deliver(peer, "a/one", "2", one);
      one.setEnabled(false);
      assertNothingReceived(peer, "a/one", one, witness);
      one.setEnabled(true);

      one.setTopic("a/two");
      deliver(peer, "a/two", "3", one);
      assertNothingReceived(peer, "a/one", one, witness);

      one.reset();
      assertEquals("", one.getMessageOut());
      assertTrue(one.getLastUpdate().isNull());
      assertEquals(0, one.getMessageSize());
    }
  }

  @Test
  void wildcardRules() throws Exception
  {
    BOssMqttBroker broker = connectedBroker("x");
    BOssMqttSubscriber s = subscriber(broker, "Subscriber1");

    for (String valid : new String[] { "#", "a/#", "+", "a/+/b", "/+" })
    {
      s.setTopic(valid);
      s.subscribe();
      assertEquals(BStatus.ok, s.getStatus(), valid);
      assertTrue(s.getSubscribed(), valid);
    }
    String[][] invalid = { { "a#", "(#)" }, { "a/#/b", "(#)" }, { "a+", "(+)" }, { "a/b+", "(+)" } };
    for (String[] topic : invalid)
    {
      s.setTopic(topic[0]);
      s.subscribe();
      assertEquals(BStatus.fault, s.getStatus(), topic[0]);
      assertEquals("Invalid topic wildcard " + topic[1], s.getFaultCause());
      assertFalse(s.getSubscribed());
    }
  }

  @Test
  void folderSubscribeAllReachesOnlyItsSubtree() throws Exception
  {
    BOssMqttBroker broker = connectedBroker("f/outside");
    broker.addFolder();
    BOssMqttFolder folder = (BOssMqttFolder)broker.get("Folder1");
    folder.addSubscriber();
    folder.addFolder();
    BOssMqttFolder inner = (BOssMqttFolder)folder.get("Folder1");
    inner.addSubscriber();
    BOssMqttSubscriber top = (BOssMqttSubscriber)folder.get("Subscriber1");
    BOssMqttSubscriber deep = (BOssMqttSubscriber)inner.get("Subscriber1");
    BOssMqttSubscriber outside = subscriber(broker, "Subscriber1");
    top.setTopic("f/top");
    deep.setTopic("f/deep");

    folder.subscribeAll();
    assertTrue(top.getSubscribed());
    assertTrue(deep.getSubscribed());

    try (TestMqttBroker.Peer peer = mqtt.peer())
    {
      deliver(peer, "f/deep", "d", deep);
      folder.unsubscribeAll();
      assertFalse(top.getSubscribed());
      assertFalse(deep.getSubscribed());
      assertTrue(outside.getSubscribed());
      assertNothingReceived(peer, "f/deep", deep, outside);
    }
  }
}

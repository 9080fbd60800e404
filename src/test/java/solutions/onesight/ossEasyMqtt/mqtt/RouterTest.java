/*
 * Drives a router from a linked user component. JSON strings set on the user's out property reach
 * the router's routeToBroker and are carried out as publish, subscribe and unsubscribe ops.
 * Messages from those subscriptions come back to the user's routeFromBroker action as receive
 * JSON. Routing from the broker is valid only while the link exists; removing the link sends a
 * shutdown op back to the user.
 */
package solutions.onesight.ossEasyMqtt.mqtt;

import javax.baja.sys.BLink;
import javax.baja.sys.Property;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 19: the JSON router between a linked component and the broker. */
class RouterTest extends StationTestBase
{
  @Test
  void routesJsonOpsBothWays() throws Exception
  {
    BOssMqttBroker broker = connectedBroker();
    broker.addRouter();
    BOssMqttRouter router = (BOssMqttRouter)broker.get("MqttRouter");
    BUserComponent user = new BUserComponent();
    station.add("User", user);
    assertFalse(router.getRouteFromBrokerValid());

    // Adding the link is what makes routing from the broker valid.
    Property link = router.add("link?", new BLink(user, "out", "routeToBroker"));
    assertTrue(router.getRouteFromBrokerValid());

    try (TestMqttBroker.Peer peer = mqtt.peer().subscribe("out/#"))
    {
      // Malformed JSON and an unknown op publish nothing: the peer's first message is out/a.
      user.setOut("not json {");
      user.setOut("{\"op\":\"launch\",\"topic\":\"out/x\"}");
      // The object payload goes out as compact JSON text with qos 1.
      user.setOut("{\"op\":\"publish\",\"topic\":\"out/a\",\"payload\":{\"v\":\"\u00b0\"},\"qos\":1,\"retained\":true}");
      assertArrayEquals(new String[] { "out/a", "{\"v\":\"\u00b0\"}" }, peer.next(5000));
      assertEquals(1, peer.messages.take().getQos());
      // A wildcard publish topic is refused and counted in the broker's txFailCount.
      user.setOut("{\"op\":\"publish\",\"topic\":\"out/#\",\"payload\":{}}");
      await("refused publish counted as failed", () -> broker.getStatistics().getTxFailCount() == 1);

      user.setOut("{\"op\":\"subscribe\",\"topic\":\"in/#\",\"qos\":1}");
      // A JSON payload comes back as an object, with the number kept as a number. The loop
      // publishes up to 40 times, 250 ms apart, because the subscribe op completes asynchronously.
      String json = "{\"op\":\"receive\",\"topic\":\"in/a\",\"payload\":{\"t\":21.5},\"qos\":1,\"retained\":false}";
      for (int i = 0; i < 40 && !user.routed.contains(json); i++)
      {
        peer.publish("in/a", "{\"t\":21.5}", 1, false);
        Thread.sleep(250);
      }
      assertTrue(user.routed.contains(json), user.routed.toString());
      peer.publish("in/b", "plain \"text\"\n\t\u00b0", 0, false);
      // A non-JSON payload comes back as a JSON string, with quotes, newline and tab escaped and
      // the degree sign kept.
      String text = "{\"op\":\"receive\",\"topic\":\"in/b\",\"payload\":\"plain \\\"text\\\"\\n\\t\u00b0\",\"qos\":0,\"retained\":false}";
      await("string payload", () -> user.routed.contains(text));

      // After unsubscribing, a later message on in/c must not be routed; the sleeps give the
      // unsubscribe and any stray delivery time to happen.
      user.setOut("{\"op\":\"unsubscribe\",\"topic\":\"in/#\"}");
      Thread.sleep(500);
      int routed = user.routed.size();
      peer.publish("in/c", "late", 0, false);
      Thread.sleep(500);
      assertEquals(routed, user.routed.size());
      assertNull(peer.next(100));
    }

    // Resolving the target again while the link exists keeps routing valid.
    router.resolveTargetLink();
    assertTrue(router.getRouteFromBrokerValid());

    router.remove(link);
    assertEquals("{\"op\":\"shutdown\"}", user.routed.get(user.routed.size() - 1));
    assertFalse(router.getRouteFromBrokerValid());
  }
}

/*
 * A component the tests link to the module's slots. Setting its out property drives a link source,
 * and its two actions record what arrives: routed strings go into a list and events into a
 * counter. Both can be read from the test thread while other threads append to them.
 */
package solutions.onesight.ossEasyMqtt.mqtt;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;

/** The user's own component that tests link to the module's slots. */
public class BUserComponent extends BComponent
{
  public static final Property out = newProperty(0, "", null);
  public static final Action routeFromBroker = newAction(0, BString.DEFAULT, null);
  public static final Action count = newAction(0, BBoolean.FALSE, null);

  /**
   * Copy-on-write, so the tests can call contains and size while routed messages are still being
   * appended.
   */
  final List<String> routed = new CopyOnWriteArrayList<>();
  final AtomicInteger events = new AtomicInteger();

  public void setOut(String v) { setString(out, v, null); }

  public void doRouteFromBroker(BString message) { routed.add(message.getString()); }

  /**
   * Only counts the call; the boolean carried by the event is not looked at.
   */
  public void doCount(BBoolean event) { events.incrementAndGet(); }
}

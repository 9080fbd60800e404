/*
 * Checks the add actions of a broker and of a folder inside it by calling them more than once on a
 * licensed station, then comparing the child names in slot order. Broker and folder number their
 * children separately, so the folder's "Folder1" and "Subscriber1" sit beside the broker's own
 * without clashing.
 */
package solutions.onesight.ossEasyMqtt.mqtt;

import javax.baja.sys.BComponent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 12: the add actions of the broker and the folder give unique names. */
class AddComponentsTest extends StationTestBase
{
  @Test
  void addActionsOnBrokerAndFolder() throws Exception
  {
    startStation();
    beginBehindLicence();
    BOssMqttBroker broker = addBroker();

    broker.addFolder();
    broker.addFolder();
    broker.addSubscriber();
    broker.addPublisher();
    // The first router gets the bare name "MqttRouter" and only the second gets a number, 1, while
    // folders, subscribers and publishers start at 1.
    broker.addRouter();
    broker.addRouter();
    BOssMqttFolder folder = (BOssMqttFolder)broker.get("Folder1");
    folder.addFolder();
    folder.addSubscriber();
    folder.addSubscriber();
    folder.addPublisher();

    assertArrayEquals(new String[] { "Folder1", "Folder2", "Subscriber1", "Publisher1", "MqttRouter", "MqttRouter1" },
        namesOf(broker, BOssMqttFolder.class, BOssMqttSubscriber.class, BOssMqttPublisher.class, BOssMqttRouter.class));
    assertArrayEquals(new String[] { "Folder1", "Subscriber1", "Subscriber2", "Publisher1" },
        namesOf(folder, BComponent.class));
    // Every child added through the folder's actions must also be running, not just named.
    for (BComponent child : folder.getChildComponents()) assertTrue(child.isRunning());
  }

  /**
   * Keeps the children that are an instance of any of the given types, in the order
   * getChildComponents returns them, so the array comparison checks order too; passing
   * BComponent.class keeps every child component.
   */
  private static String[] namesOf(BComponent parent, Class<?>... types)
  {
    return java.util.Arrays.stream(parent.getChildComponents())
        .filter(c -> java.util.Arrays.stream(types).anyMatch(t -> t.isInstance(c)))
        .map(BComponent::getName).toArray(String[]::new);
  }
}

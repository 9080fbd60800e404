/*
 * Points station.home at a JUnit temporary folder, so export writes its CSV there and relative
 * file ords read from there. One test exports a publisher and a subscriber and imports the file
 * into a second broker. Another imports a hand-written file that builds folder paths and skips
 * lines that are too short. The last refuses ords that are null or not files.
 */
package solutions.onesight.ossEasyMqtt.mqtt;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.util.BFolder;
import javax.baja.util.BFormat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 24 and 25: endpoint export and import with the station home in a temporary folder. */
class EndpointExportImportTest extends StationTestBase
{
  @TempDir
  Path home;

  /**
   * The home is set before the station starts, and cleared after each test so later tests do not
   * see this folder.
   */
  @BeforeEach
  void useHome() throws Exception
  {
    System.setProperty("station.home", home.toString());
    startStation();
    beginBehindLicence();
  }

  @AfterEach
  void clearHome()
  {
    System.clearProperty("station.home");
  }

  /**
   * Expects exactly one file named mqtt-<broker name>-yyyy-MM-dd-HH-mm.csv in the home and returns
   * its lines. Each broker's name differs, so each call matches only that broker's export.
   */
  private List<String> export(BOssMqttBroker broker) throws Exception
  {
    broker.exportEndpoints();
    File[] files = home.toFile().listFiles((dir, name) ->
        name.matches("mqtt-" + broker.getName() + "-\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}\\.csv"));
    assertEquals(1, files.length);
    return Files.readAllLines(files[0].toPath());
  }

  @Test
  void exportWritesALinePerEndpointAndImportsBack() throws Exception
  {
    BOssMqttBroker broker = addBroker();
    broker.addFolder();
    BOssMqttFolder folder = (BOssMqttFolder)broker.get("Folder1");
    folder.addPublisher();
    broker.addSubscriber();
    broker.addRouter();
    BOssMqttPublisher publisher = (BOssMqttPublisher)folder.get("Publisher1");
    publisher.setTopic("site/out");
    publisher.setQos(BMqttQos.ExactlyOnce);
    publisher.setDescription("outside, north");
    folder.setDisplayName(folder.getProperty("Publisher1"), BFormat.make("Temp, out"), null);
    BOssMqttSubscriber subscriber = (BOssMqttSubscriber)broker.get("Subscriber1");
    subscriber.setTopic("site/in");
    subscriber.setEnabled(false);

    List<String> lines = export(broker);

    // Only endpoints are written, with no header: the router and the folder give no line. Columns
    // are type, display name (quoted because it holds a comma), path under the broker, topic, qos
    // ordinal (2 for ExactlyOnce), retained, enabled and description. Publisher lines then add
    // publishOnChange and ignoreEmptyMessages; the subscriber line ends at its empty description.
    assertEquals(2, lines.size());
    assertTrue(lines.contains("pub, \"Temp, out\", Folder1/Publisher1, site/out, 2, false, true, \"outside, north\", true, false"), lines.toString());
    assertTrue(lines.contains("sub, Subscriber1, Subscriber1, site/in, 0, false, false, "), lines.toString());

    BOssMqttBroker copy = addBroker();
    // Takes the only file in the home, the export just written.
    File exported = home.toFile().listFiles()[0];
    // The local:|file:^ ord reads the file relative to the station home.
    copy.importEndpoints(BOrd.make("local:|file:^" + exported.getName()));
    exported.delete();
    // The round trip must reproduce the same lines, folder path and display name included.
    assertEquals(lines, export(copy));
    BOssMqttPublisher imported = (BOssMqttPublisher)((BComponent)copy.get("Folder1")).get("Publisher1");
    assertEquals("Temp, out", imported.getDisplayName(null));
    assertEquals("outside, north", imported.getDescription());
    assertTrue(imported.getPublishOnChange());
  }

  @Test
  void importCreatesFoldersAndSkipsBadLines() throws Exception
  {
    BOssMqttBroker broker = addBroker();
    broker.addSubscriber();
    BOssMqttSubscriber existing = (BOssMqttSubscriber)broker.get("Subscriber1");
    existing.setTopic("keep");
    // The type on the header line names no endpoint kind. The SUB line names the existing
    // Subscriber1 and must leave its topic as "keep". "sub, short, line" has only three fields and
    // must create nothing. The Flow line stops after qos.
    Files.write(home.resolve("in.csv"), String.join("\n",
        "type, name, path, topic, qos, retained, enabled, description, publishOnChange, ignoreEmptyMessages",
        "pub, Temp out, Plant/Boiler/Publisher1, site/t, 1, true, false, boiler, false, true",
        "SUB, Subscriber1, Subscriber1, other/topic",
        "sub, short, line",
        "sub, Flow, Plant/Flow, site/flow, 2").getBytes());

    broker.importEndpoints(BOrd.make("file:^in.csv"));

    // The path Plant/Boiler/Publisher1 creates plain folders for each missing level. The last path
    // segment names the endpoint, while the name column becomes its display name.
    BFolder plant = (BFolder)broker.get("Plant");
    BOssMqttPublisher publisher = (BOssMqttPublisher)((BComponent)plant.get("Boiler")).get("Publisher1");
    assertEquals("site/t", publisher.getTopic());
    assertEquals(BMqttQos.AtLeastOnce, publisher.getQos());
    assertTrue(publisher.getRetained());
    assertFalse(publisher.getEnabled());
    assertEquals("boiler", publisher.getDescription());
    assertFalse(publisher.getPublishOnChange());
    assertTrue(publisher.getIgnoreEmptyMessages());
    assertEquals("Temp out", publisher.getDisplayName(null));
    assertTrue(publisher.isRunning());
    BOssMqttSubscriber flow = (BOssMqttSubscriber)plant.get("Flow");
    assertEquals("site/flow", flow.getTopic());
    // Qos 2 in the file maps to ExactlyOnce.
    assertEquals(BMqttQos.ExactlyOnce, flow.getSubscriptionQos());
    assertEquals("keep", existing.getTopic());
    assertNull(broker.get("short"));
    assertNull(broker.get("line"));
  }

  /**
   * Neither a null ord nor a module ord imports anything, shown by the broker's slot count staying
   * the same.
   */
  @Test
  void importRefusesNullAndUnknownOrds() throws Exception
  {
    BOssMqttBroker broker = addBroker();
    Files.write(home.resolve("in.csv"), "sub, S, S, t".getBytes());
    int slots = broker.getSlots().length;

    broker.importEndpoints(BOrd.NULL);
    broker.importEndpoints(BOrd.make("module://in.csv"));

    assertEquals(slots, broker.getSlots().length);
  }
}

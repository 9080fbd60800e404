package solutions.onesight.ossEasyMqtt.mqtt;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.util.BFolder;
import javax.baja.util.BFormat;

import solutions.onesight.ossEasyMqtt.file.FileUtils;
import solutions.onesight.ossEasyMqtt.log.OssEasyMqttLog;

/**
 * Subscriber and publish endpoint importer.
 *  
 */
public class EndpointImporter {

    /**
     * Endpoint importer constructor.
     * 
     * @param newBroker
     *            Broker instance
     */
    public EndpointImporter(BOssMqttBroker newBroker) {
        broker = newBroker;
    }

    /**
     * Read endpoints from file.
     * 
     * @param importFileOrd
     *            Import file name from CSV import target file selector
     */
    public void read(BOrd importFileOrd) {

        // A missing ORD and an ORD holding the null value both end the import before any file
        // access.
        if (importFileOrd == null || importFileOrd.isNull()) {
            OssEasyMqttLog.error("Endpoint import file null");
            return;
        }

        OssEasyMqttLog.debug("Import file = " + importFileOrd.encodeToString());

        // Get file path from file ORD
        String importFilePath = FileUtils.getFilePath(importFileOrd);
        if (importFilePath == null) {
            OssEasyMqttLog.error("Endpoint import file invalid");
            return;
        }

        // Read endpoints from file
        try (BufferedReader reader = new BufferedReader(new FileReader(importFilePath))) {
            String fileLine = null;
            // Line numbers in log messages are 1-based and count every line, including blank and
            // rejected ones. The index is advanced after processEntry, so messages from an entry
            // name its own line.
            lineIndex = 1;
            while ((fileLine = reader.readLine()) != null) {
                processEntry(fileLine);
                lineIndex++;
            }
        } catch (Exception e) {
            OssEasyMqttLog.debug("Import exception: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Process next import entry.
     * 
     * @param entryLine
     *            CSV entry
     */
    public void processEntry(String entryLine) {

        // Parse to item list
        String[] itemList = splitEntry(entryLine);

        // The first field selects the endpoint type, trimmed and case-insensitive ("sub", " PUB
        // "). Anything else is logged and skipped, including a header row or a blank line, which
        // splits to a single empty field.
        if (itemList[0].trim().equalsIgnoreCase("SUB")) {
            createSubscriber(itemList);

        } else if (itemList[0].trim().equalsIgnoreCase("PUB")) {
            createPublisher(itemList);

        } else {
            OssEasyMqttLog.error("Endpoint import file line " + lineIndex + " invalid");
        }
    }

    /**
     * Splits a CSV entry at its commas, as String.split does, except inside a field that starts with
     * a quote: that field runs to its closing quote, and a doubled quote in it stands for one. For
     * example, sub, "a, b", c gives three fields: sub, then a, b, then c.
     */
    static String[] splitEntry(String entryLine) {
        List<String> items = new ArrayList<>();
        StringBuilder item = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < entryLine.length(); i++) {
            char c = entryLine.charAt(i);
            if (quoted) {
                if (c != '"') {
                    item.append(c);
                } else if (i + 1 < entryLine.length() && entryLine.charAt(i + 1) == '"') {
                    item.append(entryLine.charAt(++i));
                } else {
                    quoted = false;
                }
            } else if (c == '"' && item.toString().trim().isEmpty()) {
                quoted = true;
                item.setLength(0);
            } else if (c == ',') {
                items.add(item.toString());
                item.setLength(0);
            } else {
                item.append(c);
            }
        }
        items.add(item.toString());
        // Trailing empty fields are dropped, as String.split does.
        while (items.size() > 1 && items.get(items.size() - 1).isEmpty()) {
            items.remove(items.size() - 1);
        }
        return items.toArray(new String[0]);
    }

    /**
     * Create subscriber from import entry.
     * 
     * @param itemList
     *            Item list
     */
    public void createSubscriber(String[] itemList) {

        // Lines with fewer than four fields are dropped without a log entry. The layout is type,
        // display name, path, topic, then optional QoS, retained, enabled and description.
        if (itemList.length < 4) {
            return;
        }

        // Create subscriber
        BOssMqttSubscriber newSubscriber = new BOssMqttSubscriber();

        // Set subscriber properties
        try {
            newSubscriber.setTopic(itemList[3].trim());
            // Optional fields are positional, so a later field is read only when all earlier ones
            // are present. String.split drops trailing empty fields, so "SUB,a,b,t,,," has length
            // 4.
            if (itemList.length > 4) {
                // A non-numeric QoS throws and skips the remaining fields. Boolean.parseBoolean
                // never throws and yields false for anything other than "true" in any case.
                newSubscriber.setSubscriptionQos(BMqttQos.make(Integer.parseInt(itemList[4].trim())));
                if (itemList.length > 5) {
                    newSubscriber.setRetained(Boolean.parseBoolean(itemList[5].trim()));
                    if (itemList.length > 6) {
                        newSubscriber.setEnabled(Boolean.parseBoolean(itemList[6].trim()));
                        if (itemList.length > 7) {
                            newSubscriber.setDescription(itemList[7].trim());
                        }
                    }
                }
            }
        } catch (Exception e) {
            OssEasyMqttLog.error("Endpoint import file line " + lineIndex + " exception");
            e.printStackTrace();
        }

        // Add subscriber to broker
        addComponent(itemList[2].trim(), newSubscriber, itemList[1].trim());
    }

    /**
     * Create publisher from import entry.
     * 
     * @param itemList
     *            Item list
     */
    public void createPublisher(String[] itemList) {

        // Same layout as subscribers, plus publish-on-change at field 8 and ignore-empty-messages
        // at field 9.
        if (itemList.length < 4) {
            return;
        }

        // Create publisher
        BOssMqttPublisher newPublisher = new BOssMqttPublisher();

        // Set publisher properties
        try {
            newPublisher.setTopic(itemList[3].trim());
            if (itemList.length > 4) {
                newPublisher.setQos(BMqttQos.make(Integer.parseInt(itemList[4].trim())));
                if (itemList.length > 5) {
                    newPublisher.setRetained(Boolean.parseBoolean(itemList[5].trim()));
                    if (itemList.length > 6) {
                        newPublisher.setEnabled(Boolean.parseBoolean(itemList[6].trim()));
                        if (itemList.length > 7) {
                            newPublisher.setDescription(itemList[7].trim());
                            if (itemList.length > 8) {
                                newPublisher.setPublishOnChange(Boolean.parseBoolean(itemList[8].trim()));
                                if (itemList.length > 9) {
                                    newPublisher.setIgnoreEmptyMessages(Boolean.parseBoolean(itemList[9].trim()));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            OssEasyMqttLog.error("Endpoint import file line " + lineIndex + " exception");
            e.printStackTrace();
        }

        // Add publisher to broker
        addComponent(itemList[2].trim(), newPublisher, itemList[1].trim());
    }

    /**
     * Add update component to broker.
     * 
     * @param path
     *            Component path
     * @param component
     *            Target component
     * @param displayName
     *            Target component display name
     */
    public void addComponent(String path, BComponent component, String displayName) {

        // Collapses non-overlapping "//" pairs once, so "a///b" becomes "a//b"; the empty segment
        // left over is skipped below. A leading "/" yields an empty first segment, and a trailing
        // "/" is dropped by split.
        path = path.replaceAll("//", "/");

        String[] pathList = path.split("/");

        // Paths are resolved relative to the broker component.
        BComponent currentNode = broker;

        for (int segmentIndex = 0; segmentIndex < pathList.length; segmentIndex++) {

            String segmentStr = pathList[segmentIndex].trim();

            // Only the last segment names the endpoint slot; all earlier ones are containers.
            if (segmentIndex < (pathList.length - 1)) {

                // Non-destination segment

                if (segmentStr.isEmpty()) {
                    // Skip empty segment
                    continue;
                }

                // Missing intermediate segments are created as folders; existing component slots
                // are reused as they are.
                if (currentNode.get(segmentStr) == null) {

                    // Node to be added must be a folder
                    BComponent newNode = new BFolder();

                    // Add segment node
                    currentNode.add(segmentStr, newNode);

                    // Move to segment node
                    currentNode = newNode;

                } else if (currentNode.get(segmentStr) instanceof BComponent) {

                    // Move to segment node
                    currentNode = (BComponent) currentNode.get(segmentStr);

                } else {

                    // A slot of that name that is not a component stops the walk, and nothing is
                    // added.
                    OssEasyMqttLog.error("Endpoint path invalid - invalid node");
                    return;
                }

            } else {

                // Destination segment

                if (segmentStr.isEmpty()) {

                    OssEasyMqttLog.error("Endpoint path invalid - node name null");
                    return;
                }

                // An existing slot with the destination name is left untouched. The import neither
                // replaces nor updates it, and logs nothing.
                if (currentNode.get(segmentStr) == null) {

                    currentNode.add(segmentStr, component);

                    if (displayName.equals(segmentStr)) {
                        OssEasyMqttLog.debug("Add endpoint: " + path);

                    } else {
                        OssEasyMqttLog.debug("Add endpoint: " + path + " > " + displayName);

                        // The display name is set only when it differs from the slot name, which
                        // is the last path segment.
                        currentNode.setDisplayName(currentNode.getProperty(segmentStr), BFormat.make(displayName),
                                null);
                    }
                }
            }
        }
    }

    private final BOssMqttBroker broker;  // Broker instance
    private int lineIndex = 0;  // Current import line index
}

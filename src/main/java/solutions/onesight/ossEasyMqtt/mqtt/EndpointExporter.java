/*
 * Writes one CSV file listing every publisher and subscriber found under a broker into the station
 * home directory. The file is named after the broker and the local time to the minute. write
 * builds that name and records the broker's path prefix, then walks the component tree from the
 * broker. traverseEndpoints emits one line per endpoint and recurses only through the broker and
 * folders, and getEndpointPath turns each endpoint's path into one relative to the broker using
 * that prefix. Errors during the export are logged and printed, not thrown to the caller.
 */
package solutions.onesight.ossEasyMqtt.mqtt;

import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;

import solutions.onesight.ossEasyMqtt.log.OssEasyMqttLog;

public class EndpointExporter {

    /**
     * This is the root of the walk and the source of both the file name and the path prefix.
     */
    private final BOssMqttBroker broker;
    /**
     * Set by write before traversal. getEndpointPath depends on it, so it needs write to have run
     * first.
     */
    private String brokerPath;

    public EndpointExporter(BOssMqttBroker newBroker) {
        this.broker = newBroker;
    }

    public void write() {
        Calendar currentTime = new GregorianCalendar();
        currentTime.setTime(new Date());
        NumberFormat formatter = NumberFormat.getInstance();
        // Grouping is turned off so the year carries no thousands separator. Two minimum digits
        // pad month 3 to "03" and minute 5 to "05", which keeps the name pieces at a fixed width.
        formatter.setGroupingUsed(false);
        formatter.setMinimumIntegerDigits(2);

        // The name has minute resolution, so two exports in the same minute target the same file,
        // and FileWriter truncates the earlier one.
        String fileName = "mqtt-"
            + this.broker.getName()
            + "-"
            + formatter.format(currentTime.get(Calendar.YEAR))
            + "-"
            + formatter.format(currentTime.get(Calendar.MONTH) + 1)
            + "-"
            + formatter.format(currentTime.get(Calendar.DAY_OF_MONTH))
            + "-"
            + formatter.format(currentTime.get(Calendar.HOUR_OF_DAY))
            + "-"
            + formatter.format(currentTime.get(Calendar.MINUTE))
            + ".csv";
        String filePath = Sys.getStationHome().toString() + "/" + fileName;

        OssEasyMqttLog.debug("Export file = " + fileName);

        // The trailing slash makes the stripped endpoint paths start without a leading slash.
        this.brokerPath = this.broker.toPathString() + "/";
        this.endpointCount = 0;

        try {
            // FileWriter uses the platform default character set.
            FileWriter outputWriter = new FileWriter(filePath);
            this.traverseEndpoints(this.broker, outputWriter);
            outputWriter.close();
        } catch (Exception exportException) {
            OssEasyMqttLog.debug("Export exception: " + exportException);
            exportException.printStackTrace();
        }
    }

    /**
     * Publisher rows have ten fields: pub, display name, relative path, topic, QoS ordinal,
     * retained, enabled, description, publish on change and ignore empty messages. Subscriber rows
     * have eight fields, stopping after the description. Fields are joined by a comma and a space,
     * so every field after the first starts with a space.
     */
    public void traverseEndpoints(BComponent current, FileWriter outputWriter) throws IOException {
        if (current instanceof BOssMqttPublisher) {
            BOssMqttPublisher publisher = (BOssMqttPublisher) current;
            String endpointPath = this.getEndpointPath(publisher);
            String publisherEntry =
                "pub, "
                + csvField(publisher.getDisplayName(null))
                + ", "
                + csvField(endpointPath)
                + ", "
                + csvField(publisher.getTopic())
                + ", "
                + publisher.getQos().getOrdinal()
                + ", "
                + publisher.getRetained()
                + ", "
                + publisher.getEnabled()
                + ", "
                + csvField(publisher.getDescription())
                + ", "
                + publisher.getPublishOnChange()
                + ", "
                + publisher.getIgnoreEmptyMessages()
                + "\n";
            outputWriter.write(publisherEntry);
            this.endpointCount++;
        } else if(current instanceof BOssMqttSubscriber) {
            BOssMqttSubscriber subscriber = (BOssMqttSubscriber) current;
            String endpointPath = this.getEndpointPath(subscriber);
            String subscriberEntry =
                "sub, "
                + csvField(subscriber.getDisplayName(null))
                + ", "
                + csvField(endpointPath)
                + ", "
                + csvField(subscriber.getTopic())
                + ", "
                + subscriber.getSubscriptionQos().getOrdinal()
                + ", "
                + subscriber.getRetained()
                + ", "
                + subscriber.getEnabled()
                + ", "
                + csvField(subscriber.getDescription())
                + "\n";
            outputWriter.write(subscriberEntry);
            this.endpointCount++;
        } else if (current instanceof BOssMqttBroker || current instanceof BFolder) {
            for (BComponent child : current.getChildComponents()) {
                this.traverseEndpoints(child, outputWriter);
            }
        }
    }

    /**
     * Quotes a field holding a comma or a quote, with its quotes doubled, so the importer reads it
     * as one field. For example, a, b becomes "a, b".
     */
    static String csvField(String text) {
        if (text.contains(",") || text.contains("\"")) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }

    /**
     * Example: if the broker's path is X, then brokerPath is "X/" and an endpoint at X/F/P1 yields
     * "F/P1". An endpoint whose path lies outside that prefix falls back to just its own name.
     */
    public String getEndpointPath(BComponent endpoint) {
        String path = endpoint.toPathString();
        if (path.startsWith(this.brokerPath)) {
            path = path.substring(this.brokerPath.length());
        } else {
            path = endpoint.getName();
        }

        return path;
    }

    /**
     * Counts the rows written in the current export; write sets it back to 0 before each walk.
     */
    private int endpointCount = 0;
}

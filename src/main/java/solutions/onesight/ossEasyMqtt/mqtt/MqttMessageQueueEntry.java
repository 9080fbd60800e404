package solutions.onesight.ossEasyMqtt.mqtt;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * MQTT message queue entry.
 * 
 */
public class MqttMessageQueueEntry { // NO_UCD

    /**
     * Message queue entry constructor.
     * 
     * @param newTopic
     *            Topic name
     * @param newMessage
     *            Message to be queued
     * @param newCallback
     *            Message transmit callback
     */
    public MqttMessageQueueEntry(String newTopic, MqttMessage newMessage, MqttMessageCallback newCallback) {
        topic = newTopic;
        message = newMessage;
        callback = newCallback;
    }

    /**
     * Get message topic.
     *
     * @return Message topic
     */
    public String getTopic() {
        return topic;
    }

    /**
     * Get transmit message.
     *
     * @return Message to be transmitted
     */
    public MqttMessage getMessage() {
        return message;
    }

    /**
     * Get transmit callback.
     *
     * @return Transmit callback interface
     */
    public MqttMessageCallback getCallback() {
        return callback;
    }

    /**
     * Set once and never changed, so a requeued retry resends the same topic, message and
     * callback. The callback may be null; the publish handler skips a null callback.
     */
    private final String topic;  // Message topic
    private final MqttMessage message;  // Message to be transmitted
    private final MqttMessageCallback callback;  // Transmit callback interface
}

package solutions.onesight.ossEasyMqtt.mqtt;

/**
 * MQTT publish message callback interface.
 * 
 */
public interface MqttMessageCallback {

    /**
     * Message transmit completed.
     */
    void onSuccess();

    /**
     * Message transmit failed.
     * 
     * @param exception
     *            Exception during message transmit
     */
    void onFailure(Throwable exception);

}

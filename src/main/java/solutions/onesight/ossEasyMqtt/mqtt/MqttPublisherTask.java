package solutions.onesight.ossEasyMqtt.mqtt;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Logger;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import solutions.onesight.ossEasyMqtt.log.OssEasyMqttLog;

/**
 * MQTT publisher task.
 * 
 */
class MqttPublisherTask extends Thread {

    /**
     * MQTT publisher task constructor.
     * 
     * @param newBroker
     *            Broker instance
     */
    public MqttPublisherTask(BOssMqttBroker newBroker) {
        broker = newBroker;
        // Captured once at construction and final; reconnection must happen on this same client
        // instance.
        client = broker.getMqttClient();
        stats = broker.getStatistics();
        logPrefix = broker.getLogPrefix();
    }

    /**
     * The task run loop.
     */
    @Override
    public void run() {
        setName("OSS-MqttPublisherTask");

        if (broker.getDebugEnabled()) {
            log.finest(logPrefix + "Publish task started");
        }

        try {
            // The queue exists only while run() executes. publish() calls before it starts or
            // after it ends are ignored by the null check.
            publishQueue = new LinkedBlockingDeque<MqttMessageQueueEntry>(broker.getPublishQueueSize());

            while (!abortPublisherTask) {

                MqttMessageQueueEntry queueItem = publishQueue.take();
                if (queueItem == null) {
                    continue;
                }

                if (client.isConnected()) {

                    // Publish entry on MQTT asynchronous client
                    publishEntry(queueItem);

                } else {

                    // Put the message back at the head of the queue
                    if (!publishQueue.offerFirst(queueItem)) {
                        stats.incrementTxFailCount();
                    }

                    // Wait here until MQTT asynchronous client connects again
                    while ((!client.isConnected()) && (!abortPublisherTask)) {
                        // Polls every 500 ms until the client reconnects or terminate() is called.
                        Thread.sleep(RECONNECT_WAIT_PERIOD);
                    }
                }
            }

        } catch (InterruptedException e) {
            // Interrupted
        } catch (Exception e) {
            log.severe(logPrefix + "Message publisher exception: " + e);
            e.printStackTrace();
        }

        // Flush the queue
        publishQueue = null;

        if (broker.getDebugEnabled()) {
            log.finest(logPrefix + "Publish task terminated");
        }
    }

    /**
     * Publish queue entry.
     * 
     * @param queueItem
     *            Queue item
     */
    void publishEntry(MqttMessageQueueEntry queueItem) {

        try {
            // Synchronize MQTT asynchronous client publish and message queue
            synchronized (this) {

                // Publish message on MQTT asynchronous client
                IMqttToken publishToken = client.publish(queueItem.getTopic(), queueItem.getMessage(), null,
                        new MqttPublishCallbackHandler(queueItem.getCallback()));
                if (publishToken == null) {
                    ; // Fall

                } else if (abortPublisherTask) {
                    ; // Fall

                } else {

                    try {
                        // Wait for topic publish completion
                        publishToken.waitForCompletion(publishWaitTimeout);

                        // Update statistics
                        stats.newPublishMessage(queueItem.getMessage());

                    } catch (MqttException e) {
                        // Timeout or failure: the client still owns the message and reports its
                        // outcome to the callback, so it is not sent again
                    }
                }

                // A publish that gave no token is retried at the head, before newer messages.
                // With a full queue it is dropped and counted as a transmit failure.
                if (publishToken == null) {

                    // Retry the publish
                    if (!publishQueue.offerFirst(queueItem)) {
                        stats.incrementTxFailCount();
                    }
                }
            }

        } catch (Exception e) {
            // An interrupt, direct or as the cause of a wrapped exception, ends the publish
            // quietly without requeueing.
            if (e instanceof InterruptedException) {
                // Interrupted
                return;
            }
            if (e.getCause() != null) {
                if (e.getCause() instanceof InterruptedException) {
                    // Interrupted
                    return;
                }
            }
            log.severe(logPrefix + "Publish exception: " + e);
            e.printStackTrace();
            // The client refused the message: it is counted as failed and the caller is told
            stats.incrementTxFailCount();
            if (queueItem.getCallback() != null) {
                queueItem.getCallback().onFailure(e);
            }
        }
    }

    /**
     * Publish on topic.
     * 
     * @param topic
     *            Publish topic
     * @param message
     *            Publish message
     * @param callback
     *            Message transmit callback interface
     */
    public void publish(String topic, MqttMessage message, MqttMessageCallback callback) {
        try {
            if (client != null) {
                if (publishQueue != null) {
                    if (!abortPublisherTask) {
                        // Queue the publish
                        if (!publishQueue.offer(new MqttMessageQueueEntry(topic, message, callback))) {
                            stats.incrementTxDropCount();
                        }
                        stats.updatePublishQueueSize(publishQueue.size());
                    }
                }
            }
        } catch (Exception e) {
            log.severe(logPrefix + "Publish queue exception: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Interrupt the task to terminate.
     */
    public void terminate() {
        // The flag is set before the interrupt so that a woken wait loop exits instead of
        // resuming.
        abortPublisherTask = true;
        interrupt();
    }

    /**
     * Message publish callback handler class.
     */
    private static class MqttPublishCallbackHandler implements IMqttActionListener {

        /**
         * Message publish callback handler constructor.
         * 
         * @param newTargetCallback
         *            Target callback interface
         */
        public MqttPublishCallbackHandler(MqttMessageCallback newTargetCallback) {
            targetCallback = newTargetCallback;
        }

        /**
         * Called on a successful publish completion.
         * 
         * @param asyncActionToken
         *            MQTT asynchronous action token
         */
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            // Success is forwarded only for delivery tokens; failures are always forwarded.
            if (asyncActionToken instanceof MqttDeliveryToken) {
                if (targetCallback != null) {
                    targetCallback.onSuccess();
                }
            }
        }

        /**
         * Called on a failure during the publish.
         * 
         * @param asyncActionToken
         *            MQTT asynchronous action token
         * @param exception
         *            Exception information
         */
        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            if (targetCallback != null) {
                targetCallback.onFailure(exception);
            }
        }

        private final MqttMessageCallback targetCallback;  // Target callback interface
    }

    private final BOssMqttBroker broker;  // Broker instance
    private final MqttAsyncClient client;  // MQTT asynchronous client
    private final BBrokerStatistics stats;  // Broker statistics component
    private final String logPrefix;  // Broker log prefix
    private final long publishWaitTimeout = DEFAULT_PUBLISH_WAIT_TIMEOUT;  // 10 second message publish timeout
    private volatile boolean abortPublisherTask = false;  // Abort or terminate publish task

    private LinkedBlockingDeque<MqttMessageQueueEntry> publishQueue;  // Publish message queue

    private static final long DEFAULT_PUBLISH_WAIT_TIMEOUT = 10000;  // Default publish wait timeout, 10 seconds
    private static final long RECONNECT_WAIT_PERIOD = 500;  // Reconnect wait period

    private static final Logger log = OssEasyMqttLog.getLog();
}

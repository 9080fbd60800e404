package solutions.onesight.ossEasyMqtt.mqtt;

import java.util.logging.Logger;

import javax.baja.sys.BComponent;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;

import solutions.onesight.ossEasyMqtt.log.OssEasyMqttLog;

/**
 * MQTT connection task.
 * 
 */
class MqttConnectionTask extends Thread {

    /**
     * MQTT connection task constructor.
     * 
     * @param newBroker
     *            Broker instance
     */
    public MqttConnectionTask(BOssMqttBroker newBroker) {
        broker = newBroker;
        // The client is captured once at construction. A client later replaced on the broker is
        // not seen by this task.
        client = broker.getMqttClient();
        logPrefix = broker.getLogPrefix();
    }

    /**
     * The task run loop.
     */
    @Override
    public void run() {
        setName("OSS-MqttConnectionTask");

        if (broker.getDebugEnabled()) {
            log.finest(logPrefix + "Connection task started");
        }

        // Start subscribers
        try {
            // disconnect() sets the flag before interrupting. Catching the interrupt here clears
            // the thread's interrupt status, but the loop below still exits on the flag.
            startSubscribers(broker);
        } catch (InterruptedException e) {
            // Interrupted
        } catch (Exception e) {
            log.severe(logPrefix + "Subscribers start exception: " + e);
            e.printStackTrace();
        }

        try {

            // Update statistics until shutdown is requested
            while (!shutdownConnection) {
                broker.getStatistics().update();
                // Statistics refresh about once per second; the interrupt from disconnect() cuts
                // the sleep short.
                Thread.sleep(statisticsUpdatePeriod);
            }

        } catch (InterruptedException e) {
            // Interrupted
        }

        if (broker.getDebugEnabled()) {
            log.finest(logPrefix + "Connection task shutting down");
        }

        if (broker.getDebugEnabled()) {
            log.finest(logPrefix + "Connection task stopping subscribers");
        }

        // Stop subscribers before the 10 s shutdown, so a reconnect within it starts fresh
        // consumer tasks that this task does not stop later
        try {
            stopSubscribers(broker);
        } catch (Exception e) {
            log.severe(logPrefix + "Subscribers stop exception: " + e);
            e.printStackTrace();
        }

        // Stop MQTT connection
        shutdownConnection();

        // Flush MQTT asynchronous client
        client = null;

        if (broker.getDebugEnabled()) {
            log.finest(logPrefix + "Connection task terminated");
        }
    }

    /**
     * Start subscriber tasks on the specified component.
     * 
     * @param currentNode
     *            Current component node
     * @throws InterruptedException
     *             on interruption
     **/
    public void startSubscribers(BComponent currentNode) throws InterruptedException {

        // Depth-first walk. Subscriber and router nodes are not searched further, known config and
        // statistics types are skipped, and any other component, such as an imported folder, is
        // descended into.
        for (BComponent child : currentNode.getChildComponents()) {

            // Checked per child, so a disconnect during a long walk stops further starts at every
            // recursion level.
            if (shutdownConnection) {
                // Interrupted
                return;
            }

            if (child instanceof BOssMqttSubscriber) {

                // A 10 ms pause between starts; 100 subscribers add about one second. An interrupt
                // here ends the walk with InterruptedException.
                Thread.sleep(10);

                BOssMqttSubscriber subscriber = (BOssMqttSubscriber) child;

                // Start consumer thread task
                subscriber.startConsumerTask();

                // Subscribe subscriber topic
                subscriber.topicSubscribe();

            } else if (child instanceof BOssMqttRouter) {

                Thread.sleep(10);

                BOssMqttRouter router = (BOssMqttRouter) child;

                // Start router thread task
                router.startRouterTask();

                // Subscribe all router topics
                router.subscribeAllTopics();

            } else if (child instanceof BOssMqttPublisher) {

                // Ignore publishers

            } else if (child instanceof BBrokerConnectionConfig) {

                // Ignore broker connection config

            } else if (child instanceof BLastWillAndTestament) {

                // Ignore last will and testament

            } else if (child instanceof BBrokerStatistics) {

                // Ignore broker statistics

            } else if (child instanceof BSubscribeStatistics) {

                // Ignore subscribe statistics

            } else if (child instanceof BPublishStatistics) {

                // Ignore publish statistics

            } else {

                // Check for subscribers as components
                startSubscribers(child);
            }
        }
    }

    /**
     * Stop subscriber tasks on the specified component.
     * 
     * @param currentNode
     *            Current component node to search children
     */
    public void stopSubscribers(BComponent currentNode) {

        // Only BOssMqttSubscriber consumer tasks are stopped here. Routers match no branch and
        // have their children searched.
        for (BComponent child : currentNode.getChildComponents()) {

            if (child instanceof BOssMqttSubscriber) {

                BOssMqttSubscriber subscriber = (BOssMqttSubscriber) child;

                // Stop consumer thread task
                subscriber.stopConsumerTask();

            } else if (child instanceof BOssMqttPublisher) {

                // Ignore publishers

            } else if (child instanceof BBrokerConnectionConfig) {

                // Ignore broker connection config

            } else if (child instanceof BLastWillAndTestament) {

                // Ignore last will and testament

            } else if (child instanceof BBrokerStatistics) {

                // Ignore broker statistics

            } else if (child instanceof BSubscribeStatistics) {

                // Ignore subscribe statistics

            } else if (child instanceof BPublishStatistics) {

                // Ignore publish statistics

            } else {

                // Check for subscribers as components
                stopSubscribers(child);
            }
        }
    }

    /**
     * Shutdown connection.
     */
    public void shutdownConnection() {

        try {

            if (client != null) {

                // Captured before disconnecting, so "Disconnected" is logged only if a connection
                // existed.
                boolean brokerConnected = client.isConnected();

                if (broker.getConnection().getConnectionDebug()) {
                    log.finest(logPrefix + "Disconnecting (" + brokerConnected + ")");
                }

                try {
                    // Allows 3000 ms for in-flight work and 10000 ms for the disconnect, then
                    // always sleeps 10 s. Failures are ignored so close() is still attempted.
                    client.disconnectForcibly(3000, 10000);
                    Thread.sleep(10000);
                } catch (Exception e) {
                    // Ignore
                }
                try {
                    client.close();
                } catch (Exception e) {
                    // Ignore
                }

                if (broker.getConnection().getConnectionDebug() && brokerConnected) {
                    OssEasyMqttLog.info(logPrefix + "Disconnected");
                }
            }

        } catch (Exception e) {
            log.severe(logPrefix + "Broker shutdown exception: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Disconnect and stop connection task.
     */
    public void disconnect() {
        shutdownConnection = true;
        interrupt();
    }

    private final BOssMqttBroker broker;  // Broker instance
    private MqttAsyncClient client;  // MQTT asynchronous client
    private final String logPrefix;  // Broker log prefix
    private volatile boolean shutdownConnection = false;  // Shutdown connection and terminate task

    private final int statisticsUpdatePeriod = 1000; // 1 second

    private static final Logger log = OssEasyMqttLog.getLog();
}

package solutions.onesight.ossEasyMqtt.mqtt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/** A real MQTT broker (Moquette) on 127.0.0.1 and a free port, with plain Paho peers. */
final class TestMqttBroker implements AutoCloseable
{
  final int port = freePort();
  private final Server server = new Server();

  TestMqttBroker(String... settings) throws IOException
  {
    Properties config = new Properties();
    config.setProperty("host", "127.0.0.1");
    config.setProperty("port", String.valueOf(port));
    config.setProperty("websocket_port", "disabled");
    config.setProperty("persistence_enabled", "false");
    config.setProperty("telemetry_enabled", "false");
    config.setProperty("allow_anonymous", "true");
    for (int i = 0; i < settings.length; i += 2) config.setProperty(settings[i], settings[i + 1]);
    server.startServer(new MemoryConfig(config));
  }

  boolean hasClient(String clientId)
  {
    return server.listConnectedClients().stream().anyMatch(c -> c.getClientID().equals(clientId));
  }

  @Override
  public void close() { server.stopServer(); }

  static int freePort()
  {
    try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")))
    {
      return socket.getLocalPort();
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }

  /** A plain Paho client at the broker: the other party of the module. */
  Peer peer() throws Exception { return new Peer("tcp://127.0.0.1:" + port); }

  static final class Peer implements AutoCloseable
  {
    final MqttClient client;
    final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
    final BlockingQueue<MqttMessage> messages = new LinkedBlockingQueue<>();

    Peer(String uri) throws Exception
    {
      client = new MqttClient(uri, "peer" + System.nanoTime(), new MemoryPersistence());
      MqttConnectOptions options = new MqttConnectOptions();
      options.setCleanSession(true);
      client.connect(options);
    }

    Peer subscribe(String topic) throws Exception
    {
      client.subscribe(topic, 2, (t, m) -> {
        received.add(new String[] { t, new String(m.getPayload(), StandardCharsets.UTF_8) });
        messages.add(m);
      });
      return this;
    }

    void publish(String topic, String payload, int qos, boolean retained) throws Exception
    {
      client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), qos, retained);
    }

    /** The next message as { topic, payload }, or null after the wait. */
    String[] next(long millis) throws InterruptedException { return received.poll(millis, TimeUnit.MILLISECONDS); }

    @Override
    public void close() throws Exception
    {
      if (client.isConnected()) client.disconnect();
      client.close();
    }
  }

  /** A TCP relay in front of the broker, whose links can be cut without a DISCONNECT. */
  final class Relay implements AutoCloseable
  {
    final int port = freePort();
    private final ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    Relay() throws IOException
    {
      Thread accept = new Thread(() -> {
        try
        {
          while (true)
          {
            Socket in = listener.accept();
            Socket out = new Socket("127.0.0.1", TestMqttBroker.this.port);
            sockets.add(in);
            sockets.add(out);
            pump(in, out, false);
            pump(out, in, true);
          }
        }
        catch (IOException closed)
        {
          // relay closed
        }
      });
      accept.setDaemon(true);
      accept.start();
    }

    /** While true, what the broker sends is held back, so its acknowledgements don't arrive. */
    volatile boolean hold;

    private void pump(Socket from, Socket to, boolean fromBroker)
    {
      Thread t = new Thread(() -> {
        byte[] buffer = new byte[8192];
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream())
        {
          int n;
          while ((n = in.read(buffer)) > 0)
          {
            while (fromBroker && hold) Thread.sleep(10);
            out.write(buffer, 0, n);
          }
        }
        catch (IOException | InterruptedException cut)
        {
          // link cut
        }
      });
      t.setDaemon(true);
      t.start();
    }

    /** Drops every link at once; the relay keeps listening for reconnects. */
    void cut() throws IOException
    {
      for (Socket socket : sockets) socket.close();
      sockets.clear();
    }

    @Override
    public void close() throws IOException
    {
      listener.close();
      cut();
    }
  }
}

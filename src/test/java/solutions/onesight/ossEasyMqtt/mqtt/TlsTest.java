package solutions.onesight.ossEasyMqtt.mqtt;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.status.BStatus;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 21 to 23: TLS with the platform's socket factory, client certificates from PEM, key store aliases. */
class TlsTest extends StationTestBase
{
  private static TestCertificates ca;
  private static Object[] server;
  private static Object[] client;

  @BeforeAll
  static void makeCertificates() throws Exception
  {
    ca = new TestCertificates("Test CA");
    server = ca.issue("127.0.0.1");
    client = ca.issue("station-client");
  }

  @AfterEach
  void clearStores()
  {
    for (String store : new String[] { "trustStore", "keyStore" })
    {
      System.clearProperty("javax.net.ssl." + store);
      System.clearProperty("javax.net.ssl." + store + "Type");
      System.clearProperty("javax.net.ssl." + store + "Password");
    }
  }

  /** A TLS broker on the returned port; with client auth it trusts the test CA. */
  private int startTlsBroker(boolean needClientAuth) throws Exception
  {
    File keyStore = TestCertificates.store(new Object[] { "server", server[0], server[1] }, ca.ca);
    int sslPort = TestMqttBroker.freePort();
    mqtt = new TestMqttBroker("ssl_port", String.valueOf(sslPort), "jks_path", keyStore.getPath(),
        "key_store_type", "pkcs12", "key_store_password", TestCertificates.PASSWORD,
        "key_manager_password", TestCertificates.PASSWORD, "need_client_auth", String.valueOf(needClientAuth));
    startStation();
    beginBehindLicence();
    return sslPort;
  }

  private static void connect(BOssMqttBroker broker, BSecurityOption security)
  {
    broker.getConnection().setSecurity(security);
    broker.connect();
    await(security + " connected or failed", () -> broker.getConnected() || !broker.getFaultCause().isEmpty());
  }

  @Test
  void connectsOverSslTrustedThroughTheStation() throws Exception
  {
    int sslPort = startTlsBroker(false);
    TestCertificates.useStationStores(TestCertificates.store(new Object[0], ca.ca), null);
    BOssMqttBroker broker = toLocalPort(addBroker(), sslPort);

    connect(broker, BSecurityOption.AnonymousOverSSL);
    assertTrue(broker.getConnected(), broker.getFaultCause());
    broker.disconnect();

    broker.getConnection().setLogin(new BUsernameAndPassword("user", BPassword.make("secret")));
    connect(broker, BSecurityOption.LoginOverSSL);
    assertTrue(broker.getConnected(), broker.getFaultCause());
    broker.disconnect();

    TestCertificates.useStationStores(TestCertificates.store(new Object[0], new TestCertificates("Other CA").ca), null);
    connect(broker, BSecurityOption.AnonymousOverSSL);
    assertFalse(broker.getConnected());
    assertTrue(broker.getFaultCause().startsWith("Connect failed: SSLHandshakeException"), broker.getFaultCause());
  }

  @Test
  void clientCertificateFromPemTexts() throws Exception
  {
    int sslPort = startTlsBroker(true);
    BOssMqttBroker broker = toLocalPort(addBroker(), sslPort);
    BClientCertificate certificate = broker.getConnection().getCertificate();
    certificate.setCACertificateStore(BPassword.make(TestCertificates.pem(ca.ca)));
    certificate.setClientCertificateStore(BPassword.make(TestCertificates.pem(client[1])));
    certificate.setClientPrivateKeyStore(BPassword.make(TestCertificates.pkcs8(((KeyPair)client[0]).getPrivate())));

    certificate.checkCertificates();
    assertEquals(BStatus.ok, certificate.getStatus());
    assertTrue(certificate.getCACertificateValid() && certificate.getClientCertificateValid() && certificate.getClientPrivateKeyValid());

    connect(broker, BSecurityOption.Certificate);
    assertTrue(broker.getConnected(), broker.getFaultCause());
    broker.disconnect();

    certificate.setClientPrivateKeyStore(BPassword.make(TestCertificates.pem(client[0])));
    broker.getConnection().setLogin(new BUsernameAndPassword("user", BPassword.make("secret")));
    connect(broker, BSecurityOption.LoginWithCertificate);
    assertTrue(broker.getConnected(), broker.getFaultCause());
    broker.disconnect();

    certificate.setClientPrivateKeyStore(BPassword.make("-----BEGIN PRIVATE KEY-----\nbroken\n-----END PRIVATE KEY-----\n"));
    certificate.setCACertificateStore(BPassword.make(""));
    certificate.checkCertificates();
    assertEquals(BStatus.fault, certificate.getStatus());
    assertFalse(certificate.getCACertificateValid());
    assertTrue(certificate.getClientCertificateValid());
    assertFalse(certificate.getClientPrivateKeyValid());
    connect(broker, BSecurityOption.Certificate);
    assertEquals("Connect failed, certificates invalid", broker.getFaultCause());
  }

  @Test
  void certificateAliasFromTheStationKeyStore() throws Exception
  {
    int sslPort = startTlsBroker(true);
    Object[] stranger = new TestCertificates("Stranger CA").issue("stranger");
    TestCertificates.useStationStores(TestCertificates.store(new Object[0], ca.ca), TestCertificates.store(
        new Object[] { "station", client[0], client[1], "stranger", stranger[0], stranger[1] }));
    BOssMqttBroker broker = toLocalPort(addBroker(), sslPort);

    broker.getConnection().setCertificateAlias("station");
    connect(broker, BSecurityOption.CertificateAlias);
    assertTrue(broker.getConnected(), broker.getFaultCause());
    broker.disconnect();

    broker.getConnection().setCertificateAlias("stranger");
    broker.getConnection().setLogin(new BUsernameAndPassword("user", BPassword.make("secret")));
    connect(broker, BSecurityOption.LoginWithCertificateAlias);
    assertFalse(broker.getConnected());
    assertTrue(broker.getStatus().isFault());

    broker.getConnection().setCertificateAlias("station");
    connect(broker, BSecurityOption.LoginWithCertificateAlias);
    assertTrue(broker.getConnected(), broker.getFaultCause());
  }
}

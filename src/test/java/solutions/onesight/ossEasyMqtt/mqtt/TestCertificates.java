package solutions.onesight.ossEasyMqtt.mqtt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** A test CA made at test time, the certificates it issues, and the PEM texts and key stores holding them. */
final class TestCertificates
{
  static final String PASSWORD = "changeit";

  final KeyPair caKey = rsa();
  final String caName;
  final X509Certificate ca;

  TestCertificates(String name) throws Exception
  {
    caName = name;
    ca = sign(name, caKey, name, caKey, true);
  }

  /** A key pair and its certificate, issued by this CA (for 127.0.0.1 when it is a server). */
  Object[] issue(String name) throws Exception
  {
    KeyPair key = rsa();
    return new Object[] { key, sign(name, key, caName, caKey, false) };
  }

  private static X509Certificate sign(String name, KeyPair key, String issuer, KeyPair issuerKey, boolean isCa) throws Exception
  {
    long now = System.currentTimeMillis();
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer),
        BigInteger.valueOf(System.nanoTime()), new Date(now - 60000), new Date(now + 86400000L),
        new X500Name("CN=" + name), key.getPublic());
    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
    builder.addExtension(Extension.subjectAlternativeName, false,
        new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
    return new JcaX509CertificateConverter().getCertificate(
        builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey.getPrivate())));
  }

  private static KeyPair rsa()
  {
    try
    {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /** PEM text of a certificate, or of a key as a traditional key pair. */
  static String pem(Object object) throws Exception
  {
    StringWriter text = new StringWriter();
    try (JcaPEMWriter writer = new JcaPEMWriter(text))
    {
      writer.writeObject(object);
    }
    return text.toString();
  }

  static String pkcs8(PrivateKey key) throws Exception { return pem(new JcaPKCS8Generator(key, null)); }

  /** A PKCS12 store with key entries (alias, key pair, certificate …) and trusted certificates. */
  static File store(Object[] keyEntries, X509Certificate... trusted) throws Exception
  {
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    for (int i = 0; i < keyEntries.length; i += 3)
    {
      store.setKeyEntry((String)keyEntries[i], ((KeyPair)keyEntries[i + 1]).getPrivate(), PASSWORD.toCharArray(),
          new Certificate[] { (X509Certificate)keyEntries[i + 2] });
    }
    for (int i = 0; i < trusted.length; i++) store.setCertificateEntry("trusted" + i, trusted[i]);
    File file = File.createTempFile("store", ".p12");
    file.deleteOnExit();
    try (OutputStream out = new FileOutputStream(file))
    {
      store.store(out, PASSWORD.toCharArray());
    }
    return file;
  }

  /** Points the platform's (JSSE's) trust store and key store settings at these stores. */
  static void useStationStores(File trustStore, File keyStore)
  {
    System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
    if (keyStore != null)
    {
      System.setProperty("javax.net.ssl.keyStore", keyStore.getPath());
      System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
      System.setProperty("javax.net.ssl.keyStorePassword", PASSWORD);
    }
  }
}

/*
 * Turns three PEM texts held in password slots (a CA certificate, a client certificate and a
 * client private key) into a TLS socket factory for mutual authentication, and reports the outcome
 * on the component's own slots. The public getSocketFactory reads each slot, parses it through
 * extractCertificate or extractKey, and sets a valid flag for each item. Only when all three parse
 * does it pass them to the private overload, which builds the trust store, the key store and the
 * TLS context. The checkCertificates action runs the same path only to refresh status, flags and
 * log output.
 */
package solutions.onesight.ossEasyMqtt.mqtt;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.AccessController;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;

import solutions.onesight.ossEasyMqtt.log.OssEasyMqttLog;

/**
 * The three Store slots are BPassword values, so the PEM text is kept as a password and read back
 * with getValue inside doPrivileged; a slot still equal to BPassword.DEFAULT counts as blank.
 */
@NiagaraType
@NiagaraProperties(
        {
                @NiagaraProperty(
                        name = "status",
                        type = "BStatus",
                        defaultValue = "BStatus.nullStatus",
                        flags = 73
                ),
                @NiagaraProperty(
                        name = "faultCause",
                        type = "String",
                        defaultValue = "",
                        flags = 65,
                        facets = @Facet(name = "BFacets.FIELD_WIDTH", value = "BInteger.make(50)")
                ),
                @NiagaraProperty(
                        name = "CACertificateValid",
                        type = "boolean",
                        defaultValue = "false",
                        flags = 65
                ),
                @NiagaraProperty(
                        name = "clientCertificateValid",
                        type = "boolean",
                        defaultValue = "false",
                        flags = 65
                ),
                @NiagaraProperty(
                        name = "clientPrivateKeyValid",
                        type = "boolean",
                        defaultValue = "false",
                        flags = 65
                ),
                @NiagaraProperty(
                        name = "CACertificateStore",
                        type = "baja:Password",
                        defaultValue = "BPassword.DEFAULT",
                        flags = 69
                ),
                @NiagaraProperty(
                        name = "clientCertificateStore",
                        type = "baja:Password",
                        defaultValue = "BPassword.DEFAULT",
                        flags = 69
                ),
                @NiagaraProperty(
                        name = "clientPrivateKeyStore",
                        type = "baja:Password",
                        defaultValue = "BPassword.DEFAULT",
                        flags = 69
                )
        }
)
@NiagaraAction(
        name = "checkCertificates"
)
public class BClientCertificate extends BComponent {

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "status"

  /**
   * Slot for the {@code status} property.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(73, BStatus.nullStatus, null);
  
  /**
   * Get the {@code status} property.
   * @see #status
   */
  public BStatus getStatus() { return (BStatus)get(status); }
  
  /**
   * Set the {@code status} property.
   * @see #status
   */
  public void setStatus(BStatus v) { set(status, v, null); }
  
  //endregion Property "status"

  //region Property "faultCause"

  /**
   * Slot for the {@code faultCause} property.
   * @see #getFaultCause
   * @see #setFaultCause
   */
  public static final Property faultCause = newProperty(65, "", BFacets.make("fieldWidth", BInteger.make(50)));
  
  /**
   * Get the {@code faultCause} property.
   * @see #faultCause
   */
  public String getFaultCause() { return getString(faultCause); }
  
  /**
   * Set the {@code faultCause} property.
   * @see #faultCause
   */
  public void setFaultCause(String v) { setString(faultCause, v, null); }
  
  //endregion Property "faultCause"

  //region Property "CACertificateValid"

  /**
   * Slot for the {@code CACertificateValid} property.
   * @see #getCACertificateValid
   * @see #setCACertificateValid
   */
  public static final Property CACertificateValid = newProperty(65, false, null);
  
  /**
   * Get the {@code CACertificateValid} property.
   * @see #CACertificateValid
   */
  public boolean getCACertificateValid() { return getBoolean(CACertificateValid); }
  
  /**
   * Set the {@code CACertificateValid} property.
   * @see #CACertificateValid
   */
  public void setCACertificateValid(boolean v) { setBoolean(CACertificateValid, v, null); }
  
  //endregion Property "CACertificateValid"

  //region Property "clientCertificateValid"

  /**
   * Slot for the {@code clientCertificateValid} property.
   * @see #getClientCertificateValid
   * @see #setClientCertificateValid
   */
  public static final Property clientCertificateValid = newProperty(65, false, null);
  
  /**
   * Get the {@code clientCertificateValid} property.
   * @see #clientCertificateValid
   */
  public boolean getClientCertificateValid() { return getBoolean(clientCertificateValid); }
  
  /**
   * Set the {@code clientCertificateValid} property.
   * @see #clientCertificateValid
   */
  public void setClientCertificateValid(boolean v) { setBoolean(clientCertificateValid, v, null); }
  
  //endregion Property "clientCertificateValid"

  //region Property "clientPrivateKeyValid"

  /**
   * Slot for the {@code clientPrivateKeyValid} property.
   * @see #getClientPrivateKeyValid
   * @see #setClientPrivateKeyValid
   */
  public static final Property clientPrivateKeyValid = newProperty(65, false, null);
  
  /**
   * Get the {@code clientPrivateKeyValid} property.
   * @see #clientPrivateKeyValid
   */
  public boolean getClientPrivateKeyValid() { return getBoolean(clientPrivateKeyValid); }
  
  /**
   * Set the {@code clientPrivateKeyValid} property.
   * @see #clientPrivateKeyValid
   */
  public void setClientPrivateKeyValid(boolean v) { setBoolean(clientPrivateKeyValid, v, null); }
  
  //endregion Property "clientPrivateKeyValid"

  //region Property "CACertificateStore"

  /**
   * Slot for the {@code CACertificateStore} property.
   * @see #getCACertificateStore
   * @see #setCACertificateStore
   */
  public static final Property CACertificateStore = newProperty(69, BPassword.DEFAULT, null);
  
  /**
   * Get the {@code CACertificateStore} property.
   * @see #CACertificateStore
   */
  public BPassword getCACertificateStore() { return (BPassword)get(CACertificateStore); }
  
  /**
   * Set the {@code CACertificateStore} property.
   * @see #CACertificateStore
   */
  public void setCACertificateStore(BPassword v) { set(CACertificateStore, v, null); }
  
  //endregion Property "CACertificateStore"

  //region Property "clientCertificateStore"

  /**
   * Slot for the {@code clientCertificateStore} property.
   * @see #getClientCertificateStore
   * @see #setClientCertificateStore
   */
  public static final Property clientCertificateStore = newProperty(69, BPassword.DEFAULT, null);
  
  /**
   * Get the {@code clientCertificateStore} property.
   * @see #clientCertificateStore
   */
  public BPassword getClientCertificateStore() { return (BPassword)get(clientCertificateStore); }
  
  /**
   * Set the {@code clientCertificateStore} property.
   * @see #clientCertificateStore
   */
  public void setClientCertificateStore(BPassword v) { set(clientCertificateStore, v, null); }
  
  //endregion Property "clientCertificateStore"

  //region Property "clientPrivateKeyStore"

  /**
   * Slot for the {@code clientPrivateKeyStore} property.
   * @see #getClientPrivateKeyStore
   * @see #setClientPrivateKeyStore
   */
  public static final Property clientPrivateKeyStore = newProperty(69, BPassword.DEFAULT, null);
  
  /**
   * Get the {@code clientPrivateKeyStore} property.
   * @see #clientPrivateKeyStore
   */
  public BPassword getClientPrivateKeyStore() { return (BPassword)get(clientPrivateKeyStore); }
  
  /**
   * Set the {@code clientPrivateKeyStore} property.
   * @see #clientPrivateKeyStore
   */
  public void setClientPrivateKeyStore(BPassword v) { set(clientPrivateKeyStore, v, null); }
  
  //endregion Property "clientPrivateKeyStore"

  //region Action "checkCertificates"

  /**
   * Slot for the {@code checkCertificates} action.
   * @see #checkCertificates()
   */
  public static final Action checkCertificates = newAction(0, null);
  
  /**
   * Invoke the {@code checkCertificates} action.
   * @see #checkCertificates
   */
  public void checkCertificates() { invoke(checkCertificates, null, null); }
  
  //endregion Action "checkCertificates"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BClientCertificate.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static Certificate extractCertificate(String certText) {
    // Stays null for empty text and for any parse failure, so callers test for null instead of
    // catching exceptions.
    Certificate certObj = null;
    CertificateFactory certFactory = null;
    try {
      certFactory = CertificateFactory.getInstance("X.509");
      // getBytes encodes the text with the platform default charset before it is handed to the
      // certificate parser.
      BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(certText.getBytes()));
      // For an in-memory stream available() is the count of remaining bytes, so an empty string
      // skips parsing and returns null without a log line.
      if (bis.available() > 0) {
        // generateCertificate reads a single certificate, PEM or DER, from the stream; any further
        // certificates in the same text are ignored.
        certObj = certFactory.generateCertificate(bis);
      }
    } catch (Exception certException) {
      // Logged without the component prefix because this method is static and has no component to
      // name.
      OssEasyMqttLog.error("Certificate exception: " + certException.getMessage());
    }
    return certObj;
  }

  // Reads the first PEM object in keyText and returns it as a KeyPair, or null when that object is
  // not a usable key or cannot be parsed or decrypted.
  public static KeyPair extractKey(String keyText, String password) {
    KeyPair keyObj = null;
    PEMParser pemParser = null;
    try {
      // Only the first object is read, so a key placed after a certificate in the same text is
      // never reached; the certificate lands in the X509CertificateHolder branch instead.
      pemParser = new PEMParser(new StringReader(keyText));
      Object pemObject = pemParser.readObject();
      // The decryptor is built even for unencrypted keys; a null password throws here, which ends
      // as a logged null result.
      PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder().build(password.toCharArray());
      // Conversion asks for the provider registered under the name "BC", so the Bouncy Castle JCA
      // provider has to be installed; if it is not, conversion throws and the key is reported
      // invalid.
      JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
      if (pemObject instanceof PEMEncryptedKeyPair) {
        // Encrypted OpenSSL-style key pairs are decrypted with the given password; when called
        // from getSocketFactory that password is always the empty string.
        keyObj = converter.getKeyPair(((PEMEncryptedKeyPair) pemObject).decryptKeyPair(decProv));
      } else if (pemObject instanceof PEMKeyPair) {
        keyObj = converter.getKeyPair((PEMKeyPair) pemObject);
      } else if (pemObject instanceof PrivateKeyInfo) {
        // An unencrypted PKCS#8 key carries no public key, so the pair holds null in that place;
        // the socket factory uses only getPrivate, so this pair is still enough for it.
        PrivateKey privateKey = converter.getPrivateKey((PrivateKeyInfo) pemObject);
        keyObj = new KeyPair(null, privateKey);
      } else if (pemObject instanceof X509CertificateHolder) {
        // A certificate pasted into the key slot gets its own log line. Any other object type,
        // including null when the text holds no PEM object, returns null without one.
        OssEasyMqttLog.error("Private key invalid: certificate provided instead of key");
      }
      pemParser.close();
    } catch (Exception keyException) {
      OssEasyMqttLog.error("Private key exception: " + keyException.getMessage());
    }
    return keyObj;
  }

  // Rebuilds the factory from the current slot values on each call and, as a side effect, updates
  // status, faultCause and the three valid flags. Returns null when any of the three items is
  // blank or invalid.
  public SSLSocketFactory getSocketFactory() {
    Certificate caCert = null;
    Certificate clientCert = null;
    KeyPair clientKey = null;
    // Empty password used both to decrypt the key and to protect it inside the in-memory key
    // store; no slot supplies a different one.
    String passwordText = "";
    SSLSocketFactory result = null;
    // Status goes stale and every flag is cleared first, so a failure part-way through leaves no
    // flag set from an earlier run.
    setStatus(BStatus.stale);
    setCACertificateValid(false);
    setClientCertificateValid(false);
    setClientPrivateKeyValid(false);
    try {
      String caCertText = AccessController.doPrivileged(
          new PrivilegedAction<String>() {
            @Override
            public String run() {
              // A slot that was never set still equals BPassword.DEFAULT; returning null sends it
              // to the blank branch instead of parsing the default value.
              if (getCACertificateStore().isDefault()) {
                return null;
              } else {
                return getCACertificateStore().getValue();
              }
            }
          });
      // The three items are checked independently, so one bad item does not stop the others from
      // being parsed, flagged and logged.
      if((caCertText != null) && !caCertText.isEmpty()) {
        caCert = extractCertificate(caCertText);
        if(caCert != null) {
          setCACertificateValid(true);
        } else {
          OssEasyMqttLog.error(getLogPrefix() + "CA certificate invalid");
        }
      } else {
        OssEasyMqttLog.error(getLogPrefix() + "CA certificate blank");
      }

      String clientCertText = AccessController.doPrivileged(
          new PrivilegedAction<String>() {
            @Override
            public String run() {
              if (getClientCertificateStore().isDefault()) {
                return null;
              } else {
                return getClientCertificateStore().getValue();
              }
            }
          });
      if((clientCertText != null) && !clientCertText.isEmpty()) {
        clientCert = extractCertificate(clientCertText);
        if(clientCert != null) {
          setClientCertificateValid(true);
        } else {
          OssEasyMqttLog.error(getLogPrefix() + "Client certificate invalid");
        }
      } else {
        OssEasyMqttLog.error(getLogPrefix() + "Client certificate blank");
      }

      String clientKeyText = AccessController.doPrivileged(
          new PrivilegedAction<String>() {
            @Override
            public String run() {
              if (getClientPrivateKeyStore().isDefault()) {
                return null;
              } else {
                return getClientPrivateKeyStore().getValue();
              }
            }
          });
      if((clientKeyText != null) && !clientKeyText.isEmpty()) {
        clientKey = extractKey(clientKeyText, passwordText);
        if (clientKey != null) {
          setClientPrivateKeyValid(true);
        } else {
          OssEasyMqttLog.error(getLogPrefix() + "Client private key invalid");
        }
      } else {
        OssEasyMqttLog.error(getLogPrefix() + "Client private key blank");
      }
      // The TLS context is built only when all three items parsed; otherwise result stays null and
      // the block below marks the component faulted.
      if((caCert != null) && (clientCert != null) && (clientKey != null)) {
        result = getSocketFactory(caCert, clientCert, clientKey, passwordText);
      }
    } catch (Exception certificateException) {
      OssEasyMqttLog.error(getLogPrefix () + "Certificate Exception: " + certificateException);
      certificateException.printStackTrace();
    }
    // Partial input and any exception both end here with fault status and the generic cause text;
    // the per-item flags and log lines tell which item failed.
    if(result == null) {
      setStatus(BStatus.fault);
      setFaultCause("Certificates invalid");
    } else {
      setStatus(BStatus.ok);
      setFaultCause("");
    }
    return result;
  }

  // Assembles a TLSv1.2 context in which the CA certificate alone forms the trust store and the
  // client certificate with its private key forms the key store. Returns null on any JCA error,
  // which the caller turns into fault status.
  private SSLSocketFactory getSocketFactory(
      Certificate caCert,
      Certificate clientCert,
      KeyPair clientKey,
      String passwordText
  ) {
    SSLSocketFactory result = null;
    try {
      // Get the default type and init empty then add the CA certificate
      KeyStore caKs = KeyStore.getInstance(KeyStore.getDefaultType());
      caKs.load(null, null);
      // This CA is the only entry in the trust store, so servers are trusted only when their chain
      // leads to it.
      caKs.setCertificateEntry("ca-certificate", caCert);
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
      tmf.init(caKs);

      // Load client certificate and private key
      KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
      ks.load(null, null);
      ks.setCertificateEntry("certificate", clientCert);
      // The key entry's chain holds only the client certificate, so no intermediate certificates
      // are offered to the server during client authentication.
      ks.setKeyEntry("private-key", clientKey.getPrivate(), passwordText.toCharArray(), new Certificate[]{clientCert});

      // Create a KeyManager
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // The key manager must be opened with the same password that protected the key entry above;
      // with any other password it cannot recover the key.
      kmf.init(ks, passwordText.toCharArray());

      // Create the SocketFactory
      SSLContext context = SSLContext.getInstance("TLSv1.2");
      // A null SecureRandom lets the context use its default source of randomness.
      context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
      result = context.getSocketFactory();
    } catch (Exception tlsException) {
      OssEasyMqttLog.error(getLogPrefix() + "TLS Exception: " + tlsException);
      tlsException.printStackTrace();
    }
    return result;
  }

  // Handler for the checkCertificates action. It builds and discards a factory only to refresh
  // status, faultCause and the flags, then logs at debug level each item that passed.
  public void doCheckCertificates() {
    getSocketFactory();
    if(getCACertificateValid()) {
      OssEasyMqttLog.debug(getLogPrefix() + "CA certificate OK");
    }
    if(getClientCertificateValid()) {
      OssEasyMqttLog.debug(getLogPrefix() + "Client certificate OK");
    }
    if(getClientPrivateKeyValid()) {
      OssEasyMqttLog.debug(getLogPrefix() + "Client private key OK");
    }
  }

  public String getLogPrefix() {
    // Names the grandparent in log lines, so the component is expected to have both a parent and a
    // grandparent when anything is logged.
    return "[" + getParent().getParent().getName() + "] ";
  }

  @Override
  public BIcon getIcon() {
    return BIcon.make("module://ossEasyMqtt/icons/certificate.png");
  }
}

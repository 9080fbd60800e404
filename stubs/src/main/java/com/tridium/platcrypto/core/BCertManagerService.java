// Stand-in for the platform's certificate manager service. Its stores are JSSE's own settings:
// javax.net.ssl.trustStore / keyStore with their types and passwords.
package com.tridium.platcrypto.core;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.security.crypto.ICryptoManager;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class BCertManagerService extends BAbstractService implements ICryptoManager
{
  public static final Type TYPE = Sys.loadType(BCertManagerService.class);

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  /**
   * A client socket factory that trusts the trust store. With an alias, it presents only that key
   * entry of the key store.
   */
  public SSLSocketFactory getClientSocketFactory(ClientTlsParameters parameters) throws Exception
  {
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(loadStore("javax.net.ssl.trustStore"));

    KeyManager[] keyManagers = null;
    String alias = parameters.getAlias();
    if (alias != null && !alias.isEmpty())
    {
      KeyStore keyStore = loadStore("javax.net.ssl.keyStore");
      char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
      if (keyStore == null || !keyStore.isKeyEntry(alias)) throw new IllegalArgumentException("No key entry: " + alias);
      KeyStore single = KeyStore.getInstance("PKCS12");
      single.load(null, null);
      single.setKeyEntry(alias, keyStore.getKey(alias, password), password, keyStore.getCertificateChain(alias));
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(single, password);
      keyManagers = kmf.getKeyManagers();
    }

    SSLContext context = SSLContext.getInstance(parameters.getProtocol());
    context.init(keyManagers, tmf.getTrustManagers(), null);
    return context.getSocketFactory();
  }

  /** The store a JSSE setting names, or null when it is unset (JSSE's defaults then apply). */
  private static KeyStore loadStore(String setting) throws Exception
  {
    String path = System.getProperty(setting);
    if (path == null || path.isEmpty()) return null;
    KeyStore store = KeyStore.getInstance(System.getProperty(setting + "Type", KeyStore.getDefaultType()));
    InputStream in = new FileInputStream(path);
    try
    {
      store.load(in, System.getProperty(setting + "Password", "").toCharArray());
    }
    finally
    {
      in.close();
    }
    return store;
  }
}

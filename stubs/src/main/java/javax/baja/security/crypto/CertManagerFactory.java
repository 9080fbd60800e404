// Stand-in for the station framework's certificate manager lookup: the station's certificate manager.
package javax.baja.security.crypto;

import javax.baja.sys.Sys;

import com.tridium.platcrypto.core.BCertManagerService;

public final class CertManagerFactory
{
  public static ICryptoManager getInstance() { return (ICryptoManager)Sys.getService(BCertManagerService.TYPE); }

  private CertManagerFactory() {}
}

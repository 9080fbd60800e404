// Stand-in for the platform's client TLS parameters: a protocol and an optional key store alias.
package javax.baja.nre.security;

public final class ClientTlsParameters
{
  public static final ClientTlsParameters DEFAULT = new ClientTlsParameters("TLS", null);

  public ClientTlsParameters(String protocol, String alias)
  {
    this.protocol = protocol;
    this.alias = alias;
  }

  public String getProtocol() { return protocol; }

  public String getAlias() { return alias; }

  private final String protocol;
  private final String alias;
}

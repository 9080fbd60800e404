// Stand-in for the station framework's crypto manager interface.
package javax.baja.security.crypto;

public interface ICryptoManager
{
}

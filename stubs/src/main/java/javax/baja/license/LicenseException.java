// Stand-in for the station framework's licence exception.
package javax.baja.license;

public class LicenseException extends RuntimeException
{
  public LicenseException(String message) { super(message); }
}

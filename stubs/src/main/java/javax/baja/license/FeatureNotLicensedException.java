// Stand-in for the station framework's "feature not licensed" exception.
package javax.baja.license;

public class FeatureNotLicensedException extends LicenseException
{
  public FeatureNotLicensedException(String message) { super(message); }
}

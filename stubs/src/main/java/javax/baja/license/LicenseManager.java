// Stand-in for the station's licence manager. It holds no licences: every feature is refused.
package javax.baja.license;

public final class LicenseManager
{
  public Feature getFeature(String vendor, String feature)
  {
    throw new FeatureNotLicensedException(vendor + "." + feature);
  }
}

// Stand-in for the station framework's licensed feature. The stand-in licence manager never hands one
// out.
package javax.baja.license;

public interface Feature
{
  String get(String attribute, String defaultValue);

  int geti(String attribute, int defaultValue);
}

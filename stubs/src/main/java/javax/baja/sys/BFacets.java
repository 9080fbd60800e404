// Stand-in for the station framework's facets: an ordered, immutable map of named values.
package javax.baja.sys;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.units.BUnit;

public final class BFacets extends BValue
{
  public static final String FIELD_WIDTH = "fieldWidth";
  public static final String SHOW_SECONDS = "showSeconds";
  public static final String UNITS = "units";
  public static final String PRECISION = "precision";
  public static final String MULTI_LINE = "multiLine";
  public static final String FIELD_EDITOR = "fieldEditor";

  public static BFacets make(String key, BValue value)
  {
    BFacets facets = new BFacets();
    facets.map.put(key, value);
    return facets;
  }

  public static BFacets make(String key1, BValue value1, String key2, BValue value2)
  {
    return make(make(key1, value1), make(key2, value2));
  }

  public static BFacets make(BFacets a, BFacets b)
  {
    BFacets facets = new BFacets();
    if (a != null) facets.map.putAll(a.map);
    if (b != null) facets.map.putAll(b.map);
    return facets;
  }

  public static BFacets makeNumeric(int precision) { return make(PRECISION, BInteger.make(precision)); }

  public static BFacets makeNumeric(BUnit unit, int precision) { return make(UNITS, unit, PRECISION, BInteger.make(precision)); }

  public BValue get(String key) { return map.get(key); }

  @Override
  public String toString() { return map.toString(); }

  private final Map<String, BValue> map = new LinkedHashMap<String, BValue>();
}

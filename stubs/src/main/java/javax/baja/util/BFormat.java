// Stand-in for the station framework's text format: each %a.b% is replaced by walking slot names
// from the object ("parent", "displayName" or a property name) and printing the value reached.
package javax.baja.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;

public final class BFormat extends BValue
{
  public static BFormat make(String pattern) { return new BFormat(pattern); }

  private BFormat(String pattern) { this.pattern = pattern; }

  public String getFormat() { return pattern; }

  public String format(Object object)
  {
    StringBuilder text = new StringBuilder();
    int start = 0;
    int open;
    while ((open = pattern.indexOf('%', start)) >= 0)
    {
      int close = pattern.indexOf('%', open + 1);
      if (close < 0) break;
      text.append(pattern, start, open).append(resolve(object, pattern.substring(open + 1, close)));
      start = close + 1;
    }
    return text.append(pattern.substring(start)).toString();
  }

  /**
   * Only slot paths are walked here; the framework's BFormat also evaluates calls such as lexicon
   * lookups between the percent signs, which this stub treats as slot names.
   */
  private static String resolve(Object object, String path)
  {
    Object value = object;
    for (String name : path.split("\\."))
    {
      if (!(value instanceof BComponent)) return "null";
      BComponent component = (BComponent)value;
      if (name.equals("parent")) value = component.getParent();
      else if (name.equals("displayName")) value = component.getDisplayName(null);
      else if (name.equals("name")) value = component.getName();
      else value = component.get(name);
    }
    return String.valueOf(value);
  }

  @Override
  public boolean equals(Object o) { return o instanceof BFormat && ((BFormat)o).pattern.equals(pattern); }

  @Override
  public int hashCode() { return pattern.hashCode(); }

  @Override
  public String toString() { return pattern; }

  private final String pattern;
}

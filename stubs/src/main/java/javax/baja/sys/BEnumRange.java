// Stand-in for the station framework's enum range: the instances of one frozen enum class.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BEnumRange
{
  static BEnumRange of(Class<?> enumClass)
  {
    BEnumRange range = ranges.get(enumClass);
    if (range == null)
    {
      range = new BEnumRange();
      for (Field field : enumClass.getDeclaredFields())
      {
        int mod = field.getModifiers();
        if (Modifier.isPublic(mod) && Modifier.isStatic(mod) && Modifier.isFinal(mod) && field.getType() == enumClass)
        {
          try
          {
            BFrozenEnum e = (BFrozenEnum)field.get(null);
            if (e != null && !range.list.contains(e))
            {
              e.tag = field.getName();
              range.list.add(e);
            }
          }
          catch (IllegalAccessException ex)
          {
            throw new BajaRuntimeException("Cannot read enum " + field, ex);
          }
        }
      }
      ranges.put(enumClass, range);
    }
    return range;
  }

  /** The value with this ordinal, or null when there is none (strict is accepted and not used). */
  public BFrozenEnum get(int ordinal, boolean strict)
  {
    for (BFrozenEnum e : list)
    {
      if (e.ordinal == ordinal) return e;
    }
    return null;
  }

  /** The value with this tag, or null when there is none. */
  public BFrozenEnum get(String tag)
  {
    for (BFrozenEnum e : list)
    {
      if (e.tag.equals(tag)) return e;
    }
    return null;
  }

  List<BFrozenEnum> values() { return list; }

  private final List<BFrozenEnum> list = new ArrayList<BFrozenEnum>();
  private static final Map<Class<?>, BEnumRange> ranges = new ConcurrentHashMap<Class<?>, BEnumRange>();
}

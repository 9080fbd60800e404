// Stand-in for the station framework's type handle: one per Java class.
package javax.baja.sys;

public final class Type
{
  Type(Class<?> typeClass) { this.typeClass = typeClass; }

  /** True when this type is the given type or a subtype of it. */
  public boolean is(Type other) { return other.typeClass.isAssignableFrom(typeClass); }

  public String getTypeName()
  {
    String name = typeClass.getSimpleName();
    return name.length() > 1 && name.charAt(0) == 'B' && Character.isUpperCase(name.charAt(1)) ? name.substring(1) : name;
  }

  @Override
  public boolean equals(Object o) { return o instanceof Type && ((Type)o).typeClass == typeClass; }

  @Override
  public int hashCode() { return typeClass.hashCode(); }

  @Override
  public String toString() { return getTypeName(); }

  private final Class<?> typeClass;
}

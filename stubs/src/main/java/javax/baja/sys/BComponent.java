// Stand-in for the station framework's component: slots, per-instance values and flags, children,
// links, actions, topics and the started/stopped/changed lifecycle, as the module calls them.
package javax.baja.sys;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.util.BFormat;

public class BComponent extends BValue
{
  //region Slot declaration

  protected static Property newProperty(int flags, boolean defaultValue, BFacets facets) { return new Property(null, flags, defaultValue, facets); }

  protected static Property newProperty(int flags, int defaultValue, BFacets facets) { return new Property(null, flags, defaultValue, facets); }

  protected static Property newProperty(int flags, long defaultValue, BFacets facets) { return new Property(null, flags, defaultValue, facets); }

  protected static Property newProperty(int flags, double defaultValue, BFacets facets) { return new Property(null, flags, defaultValue, facets); }

  protected static Property newProperty(int flags, String defaultValue, BFacets facets) { return new Property(null, flags, defaultValue, facets); }

  protected static Property newProperty(int flags, BValue defaultValue, BFacets facets) { return new Property(null, flags, defaultValue, facets); }

  protected static Action newAction(int flags, BFacets facets) { return new Action(flags, null, facets); }

  protected static Action newAction(int flags, BValue parameterDefault, BFacets facets) { return new Action(flags, parameterDefault, facets); }

  protected static Topic newTopic(int flags, BFacets facets) { return new Topic(flags, facets); }

  /** The public static final slot fields of a class, superclass slots first, named by their fields. */
  private static List<Slot> frozenSlots(Class<?> cls)
  {
    List<Slot> slots = FROZEN.get(cls);
    if (slots == null)
    {
      slots = new ArrayList<Slot>();
      if (cls != BComponent.class) slots.addAll(frozenSlots(cls.getSuperclass()));
      for (Field field : cls.getDeclaredFields())
      {
        int mod = field.getModifiers();
        if (Modifier.isPublic(mod) && Modifier.isStatic(mod) && Modifier.isFinal(mod) && Slot.class.isAssignableFrom(field.getType()))
        {
          try
          {
            Slot slot = (Slot)field.get(null);
            if (slot.name == null) slot.name = field.getName();
            slots.add(slot);
          }
          catch (IllegalAccessException e)
          {
            throw new BajaRuntimeException("Cannot read slot " + field, e);
          }
        }
      }
      FROZEN.put(cls, slots);
    }
    return slots;
  }

  //endregion Slot declaration

  public BComponent()
  {
    for (Slot slot : frozenSlots(getClass()))
    {
      slots.add(slot);
      if (slot instanceof Property)
      {
        Object value = ((Property)slot).defaultValue;
        if (value instanceof BComponent)
        {
          // A component default is a fresh copy for each instance.
          try
          {
            // This builds the default from its class's own slot defaults, so values set on the
            // shared default object are not carried over. The framework gives each instance a copy
            // of the default together with its values.
            value = value.getClass().newInstance();
          }
          catch (Exception e)
          {
            throw new BajaRuntimeException("Cannot copy default of " + slot.name, e);
          }
          attach((BComponent)value, (Property)slot);
        }
        values.put(slot, value);
      }
    }
  }

  //region Slots and values

  public Slot[] getSlots() { return slots.toArray(new Slot[0]); }

  public Slot getSlot(String name)
  {
    for (Slot slot : slots)
    {
      if (slot.name.equals(name)) return slot;
    }
    return null;
  }

  public Property getProperty(String name)
  {
    Slot slot = getSlot(name);
    return slot instanceof Property ? (Property)slot : null;
  }

  public Action getAction(String name)
  {
    Slot slot = getSlot(name);
    return slot instanceof Action ? (Action)slot : null;
  }

  public int getFlags(Slot slot)
  {
    synchronized (values)
    {
      Integer flags = instanceFlags.get(slot);
      return flags != null ? flags : slot.flags;
    }
  }

  public void setFlags(Slot slot, int flags)
  {
    synchronized (values)
    {
      instanceFlags.put(slot, flags);
    }
  }

  /** The raw value: Boolean, Integer, Long, Double, String or a BValue. */
  private Object getValue(Property property)
  {
    synchronized (values)
    {
      return values.get(property);
    }
  }

  public BValue get(Property property) { return wrap(getValue(property)); }

  /** The value of the named property, or null when there is no such property. */
  public BValue get(String name)
  {
    Property property = getProperty(name);
    return property == null ? null : get(property);
  }

  public boolean getBoolean(Property property)
  {
    Object value = getValue(property);
    return value instanceof BBoolean ? ((BBoolean)value).getBoolean() : (Boolean)value;
  }

  // As in the host, an int slot is read as an int and a long slot as a long only.
  public int getInt(Property property) { return (Integer)getValue(property); }

  public long getLong(Property property) { return (Long)getValue(property); }

  public double getDouble(Property property) { return ((Number)getValue(property)).doubleValue(); }

  public String getString(Property property) { return String.valueOf(getValue(property)); }

  public void set(Property property, BValue value, Context context) { setValue(property, unwrap(value, property.defaultValue), context); }

  public void setBoolean(Property property, boolean value, Context context) { setValue(property, value, context); }

  public void setInt(Property property, int value, Context context) { setValue(property, value, context); }

  public void setLong(Property property, long value, Context context) { setValue(property, value, context); }

  public void setDouble(Property property, double value, Context context) { setValue(property, value, context); }

  public void setString(Property property, String value, Context context) { setValue(property, value, context); }

  private void setValue(Property property, Object value, Context context)
  {
    Object old;
    synchronized (values)
    {
      old = values.get(property);
      // Setting an equal simple value changes nothing.
      if (old == value || (old != null && !(old instanceof BComponent) && old.equals(value))) return;
      values.put(property, value);
    }
    if (old instanceof BComponent)
    {
      ((BComponent)old).stopTree();
      ((BComponent)old).parent = null;
    }
    if (value instanceof BComponent)
    {
      attach((BComponent)value, property);
      if (running) ((BComponent)value).startTree();
    }
    changed(property, context);
    propagate(property, value);
  }

  //endregion Slots and values

  //region Dynamic slots

  /**
   * Adds a dynamic property. A trailing "?" picks the first free name by counting up the trailing
   * number: "Folder1?" gives Folder1, then Folder2; "MqttRouter?" gives MqttRouter, then MqttRouter1.
   */
  public Property add(String name, BValue value)
  {
    Property property;
    synchronized (values)
    {
      if (name.endsWith("?")) name = freeName(name.substring(0, name.length() - 1));
      if (getSlot(name) != null) throw new BajaRuntimeException("Duplicate slot name: " + name);
      property = new Property(name, 0, value, null);
      slots.add(property);
      values.put(property, value);
    }
    if (value instanceof BLink)
    {
      ((BLink)value).attach(this);
    }
    if (value instanceof BComponent)
    {
      BComponent child = (BComponent)value;
      attach(child, property);
      if (running)
      {
        child.startTree();
        BStation station = getStation();
        if (station != null && station.isSteadyState()) child.steadyTree();
      }
    }
    added(property, null);
    return property;
  }

  private String freeName(String name)
  {
    if (getSlot(name) == null) return name;
    int digits = name.length();
    while (digits > 0 && Character.isDigit(name.charAt(digits - 1))) digits--;
    String base = name.substring(0, digits);
    int n = digits < name.length() ? Integer.parseInt(name.substring(digits)) : 0;
    while (getSlot(base + n) != null || n == 0) n++;
    return base + n;
  }

  public void remove(String name) { remove(getProperty(name)); }

  /**
   * The framework refuses to remove a frozen slot. This stub has no such check and removes
   * whatever property it is given, declared frozen properties included.
   */
  public void remove(Property property)
  {
    checkRemove(property, null);
    Object old = getValue(property);
    if (old instanceof BComponent) ((BComponent)old).stopTree();
    synchronized (values)
    {
      slots.remove(property);
      values.remove(property);
      instanceFlags.remove(property);
      displayNames.remove(property);
    }
    if (old instanceof BLink) ((BLink)old).detach();
    if (old instanceof BComponent) ((BComponent)old).parent = null;
    removed(property, (BValue)old, null);
  }

  //endregion Dynamic slots

  //region Tree

  private void attach(BComponent child, Property property)
  {
    child.parent = this;
    child.propertyInParent = property;
  }

  public BComponent getParent() { return parent; }

  public String getName() { return propertyInParent == null ? null : propertyInParent.name; }

  public String getDisplayName(Context context)
  {
    if (parent != null)
    {
      BFormat format;
      synchronized (parent.values)
      {
        format = parent.displayNames.get(propertyInParent);
      }
      if (format != null) return format.format(this);
    }
    String name = getName();
    return name == null ? getType().getTypeName() : SlotPath.unescape(name);
  }

  public void setDisplayName(Property property, BFormat displayName, Context context)
  {
    synchronized (values)
    {
      displayNames.put(property, displayName);
    }
  }

  /** The slot path body, for example "/Services/OssMqttService"; "/" for the root. */
  public String toPathString()
  {
    if (parent == null) return "/";
    String parentPath = parent.toPathString();
    return (parentPath.equals("/") ? "" : parentPath) + "/" + getName();
  }

  public SlotPath getSlotPath() { return new SlotPath(toPathString()); }

  public BOrd getNavOrd() { return BOrd.make("station:|slot:" + toPathString()); }

  /** Child components in slot order. */
  public BComponent[] getChildComponents() { return getChildren(BComponent.class); }

  @SuppressWarnings("unchecked")
  public <T> T[] getChildren(Class<T> cls)
  {
    List<T> list = new ArrayList<T>();
    synchronized (values)
    {
      for (Slot slot : slots)
      {
        Object value = values.get(slot);
        if (value instanceof BComponent && cls.isInstance(value)) list.add((T)value);
      }
    }
    return list.toArray((T[])Array.newInstance(cls, list.size()));
  }

  BStation getStation()
  {
    BComponent root = this;
    while (root.parent != null) root = root.parent;
    return root instanceof BStation ? (BStation)root : null;
  }

  //endregion Tree

  //region Lifecycle

  public boolean isRunning() { return running; }

  public void started() throws Exception {}

  public void stopped() throws Exception {}

  public void atSteadyState() throws Exception {}

  public void changed(Property property, Context context) {}

  public void added(Property property, Context context) {}

  public void removed(Property property, BValue oldValue, Context context) {}

  public void checkRemove(Property property, Context context) {}

  /** Starts this component, then its children; an exception thrown by started() is logged. */
  void startTree()
  {
    if (running) return;
    running = true;
    try
    {
      started();
    }
    catch (Throwable e)
    {
      LOG.log(Level.SEVERE, "Cannot start " + toPathString(), e);
    }
    for (BComponent child : getChildComponents()) child.startTree();
  }

  void steadyTree()
  {
    try
    {
      atSteadyState();
    }
    catch (Throwable e)
    {
      LOG.log(Level.SEVERE, "atSteadyState failed for " + toPathString(), e);
    }
    for (BComponent child : getChildComponents()) child.steadyTree();
  }

  /** Stops the children, then this component. */
  void stopTree()
  {
    if (!running) return;
    BComponent[] children = getChildComponents();
    for (int i = children.length - 1; i >= 0; i--) children[i].stopTree();
    try
    {
      stopped();
    }
    catch (Throwable e)
    {
      LOG.log(Level.SEVERE, "Cannot stop " + toPathString(), e);
    }
    running = false;
  }

  //endregion Lifecycle

  //region Actions, topics and links

  /** Calls the public do&lt;Action&gt; method, with the argument where it takes one. */
  public BValue invoke(Action action, BValue argument, Context context)
  {
    String name = "do" + Character.toUpperCase(action.name.charAt(0)) + action.name.substring(1);
    for (Method method : getClass().getMethods())
    {
      if (method.getName().equals(name) && method.getParameterTypes().length <= 1)
      {
        try
        {
          if (method.getParameterTypes().length == 0) return wrap(method.invoke(this));
          return wrap(method.invoke(this, argument != null ? argument : action.parameterDefault));
        }
        catch (InvocationTargetException e)
        {
          if (e.getCause() instanceof RuntimeException) throw (RuntimeException)e.getCause();
          throw new BajaRuntimeException("Action " + action.name + " failed", e.getCause());
        }
        catch (IllegalAccessException e)
        {
          throw new BajaRuntimeException("Action " + action.name + " failed", e);
        }
      }
    }
    throw new BajaRuntimeException("No method " + name + " on " + getType());
  }

  public void fire(Topic topic, BValue event, Context context) { propagate(topic, event); }

  /** The links into the given slot of this component. */
  public BLink[] getLinks(Slot slot)
  {
    List<BLink> links = new ArrayList<BLink>();
    synchronized (values)
    {
      for (Object value : values.values())
      {
        if (value instanceof BLink && ((BLink)value).getTargetSlot() == slot) links.add((BLink)value);
      }
    }
    return links.toArray(new BLink[0]);
  }

  /** Carries a new value or fired event from one of this component's slots along its links. */
  private void propagate(Slot source, Object value)
  {
    for (BLink link : outLinks)
    {
      if (!link.isActive() || !link.getSourceSlotName().equals(source.name)) continue;
      BComponent target = link.getTargetComponent();
      Slot targetSlot = link.getTargetSlot();
      if (targetSlot instanceof Action)
      {
        target.invoke((Action)targetSlot, wrap(value), null);
      }
      else if (targetSlot instanceof Property)
      {
        target.set((Property)targetSlot, wrap(value), null);
      }
    }
  }

  final List<BLink> outLinks = new CopyOnWriteArrayList<BLink>();

  //endregion Actions, topics and links

  //region Support

  public BIcon getIcon() { return BIcon.make("module://icons/x16/object.png"); }

  static BValue wrap(Object value)
  {
    if (value == null || value instanceof BValue) return (BValue)value;
    if (value instanceof Boolean) return BBoolean.make((Boolean)value);
    if (value instanceof Integer) return BInteger.make((Integer)value);
    return BString.make(String.valueOf(value));
  }

  private static Object unwrap(BValue value, Object like)
  {
    if (value instanceof BBoolean) return ((BBoolean)value).getBoolean();
    if (value instanceof BInteger) return like instanceof Long ? (Object)(long)((BInteger)value).getInt() : ((BInteger)value).getInt();
    if (value instanceof BString && like instanceof String) return ((BString)value).getString();
    return value;
  }

  @Override
  public String toString() { return getType().getTypeName() + " " + toPathString(); }

  //endregion Support

  private final List<Slot> slots = new CopyOnWriteArrayList<Slot>();
  private final Map<Slot, Object> values = new HashMap<Slot, Object>();
  private final Map<Slot, Integer> instanceFlags = new HashMap<Slot, Integer>();
  private final Map<Slot, BFormat> displayNames = new HashMap<Slot, BFormat>();
  private volatile BComponent parent;
  private volatile Property propertyInParent;
  private volatile boolean running;

  private static final Map<Class<?>, List<Slot>> FROZEN = new ConcurrentHashMap<Class<?>, List<Slot>>();
  static final Logger LOG = Logger.getLogger("station");
}

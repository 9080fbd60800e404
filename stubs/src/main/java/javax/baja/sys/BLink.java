// Stand-in for the station framework's link: added to the target component as a dynamic property, it
// carries changes of the source slot (or events fired on it) into the target slot.
package javax.baja.sys;

public final class BLink extends BValue
{
  public static final Type TYPE = Sys.loadType(BLink.class);

  public BLink(BComponent sourceComponent, String sourceSlotName, String targetSlotName)
  {
    this.sourceComponent = sourceComponent;
    this.sourceSlotName = sourceSlotName;
    this.targetSlotName = targetSlotName;
  }

  void attach(BComponent target)
  {
    targetComponent = target;
    sourceComponent.outLinks.add(this);
  }

  void detach() { sourceComponent.outLinks.remove(this); }

  public BComponent getSourceComponent() { return sourceComponent; }

  public String getSourceSlotName() { return sourceSlotName; }

  public BComponent getTargetComponent() { return targetComponent; }

  public Slot getTargetSlot() { return targetComponent == null ? null : targetComponent.getSlot(targetSlotName); }

  /** True when both ends are in place and both slots exist. */
  public boolean isActive()
  {
    return sourceComponent.getSlot(sourceSlotName) != null && getTargetSlot() != null;
  }

  private final BComponent sourceComponent;
  private final String sourceSlotName;
  private final String targetSlotName;
  private volatile BComponent targetComponent;
}

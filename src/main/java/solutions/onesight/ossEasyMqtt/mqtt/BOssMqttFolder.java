package solutions.onesight.ossEasyMqtt.mqtt;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * Put everything in a folder.
 *
 */
@NiagaraType
@NiagaraActions(
    {
        // Actions that add child folders, subscribers and publishers, and that subscribe or
        // unsubscribe everything under this folder.
        @NiagaraAction(name = "addFolder"),
        @NiagaraAction(name = "addSubscriber"),
        @NiagaraAction(name = "addPublisher"),
        @NiagaraAction(name = "subscribeAll"),
        @NiagaraAction(name = "unsubscribeAll")
    }
)
public final class BOssMqttFolder extends BFolder
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Action "addFolder"

  /**
   * Slot for the {@code addFolder} action.
   * @see #addFolder()
   */
  public static final Action addFolder = newAction(0, null);
  
  /**
   * Invoke the {@code addFolder} action.
   * @see #addFolder
   */
  public void addFolder() { invoke(addFolder, null, null); }
  
  //endregion Action "addFolder"

  //region Action "addSubscriber"

  /**
   * Slot for the {@code addSubscriber} action.
   * @see #addSubscriber()
   */
  public static final Action addSubscriber = newAction(0, null);
  
  /**
   * Invoke the {@code addSubscriber} action.
   * @see #addSubscriber
   */
  public void addSubscriber() { invoke(addSubscriber, null, null); }
  
  //endregion Action "addSubscriber"

  //region Action "addPublisher"

  /**
   * Slot for the {@code addPublisher} action.
   * @see #addPublisher()
   */
  public static final Action addPublisher = newAction(0, null);
  
  /**
   * Invoke the {@code addPublisher} action.
   * @see #addPublisher
   */
  public void addPublisher() { invoke(addPublisher, null, null); }
  
  //endregion Action "addPublisher"

  //region Action "subscribeAll"

  /**
   * Slot for the {@code subscribeAll} action.
   * @see #subscribeAll()
   */
  public static final Action subscribeAll = newAction(0, null);
  
  /**
   * Invoke the {@code subscribeAll} action.
   * @see #subscribeAll
   */
  public void subscribeAll() { invoke(subscribeAll, null, null); }
  
  //endregion Action "subscribeAll"

  //region Action "unsubscribeAll"

  /**
   * Slot for the {@code unsubscribeAll} action.
   * @see #unsubscribeAll()
   */
  public static final Action unsubscribeAll = newAction(0, null);
  
  /**
   * Invoke the {@code unsubscribeAll} action.
   * @see #unsubscribeAll
   */
  public void unsubscribeAll() { invoke(unsubscribeAll, null, null); }
  
  //endregion Action "unsubscribeAll"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOssMqttFolder.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public void doAddFolder() {
    // The trailing question mark makes the framework pick a unique name. If Folder1 already
    // exists, the new child becomes Folder2.
    add("Folder1?", new BOssMqttFolder());
  }

  public void doAddSubscriber() {
    // Same unique naming as folders: Subscriber1, then Subscriber2, and so on.
    add("Subscriber1?", new BOssMqttSubscriber());
  }

  public void doAddPublisher() {
    // Same unique naming as folders: Publisher1, then Publisher2, and so on.
    add("Publisher1?", new BOssMqttPublisher());
  }

  public void doSubscribeAll() {
    // Passes this folder as the starting point, so only subscribers under it are affected.
    BOssMqttSubscriber.subscribeAll(this);
  }

  public void doUnsubscribeAll() {
    // Uses the same starting point as subscribeAll, this folder.
    BOssMqttSubscriber.unsubscribeAll(this);
  }

  @Override
  public BIcon getIcon() {
    // Uses the framework's shared point-folder icon, not one from this module.
    return BIcon.make("module://icons/x16/pointFolder.png");
  }

}

package com.garmin.obn.client.locationui.sendlocation;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.sys.ManagedModule;

public abstract class SendLocationModule implements ManagedModule
{
  /**
   * Only one module is active at a time: the last one whose init ran.
   */
  private static SendLocationModule activeModule;

  public static ContainerPanel createCommand(Object value, ContactSendListener listener)  {
     // Throws NullPointerException until some module has called init.
     return activeModule.createContactScreen(value, listener);
  }
  
  protected abstract ContainerPanel createContactScreen(Object value, ContactSendListener listener);

  
  public final void init()
  {
	activeModule = this;
  }

  public final void resume()
  {
  }

  public final void pause()
  {
  }

  public final void stop()
  {
  }
}

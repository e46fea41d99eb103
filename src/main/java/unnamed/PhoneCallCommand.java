package unnamed;

import com.garmin.obn.client.menu.BackCommand;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.device.DeviceManager;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.syspage.MenuItem;

import java.io.IOException;
import java.util.Hashtable;

/**
 * PhoneCallCommand is a system command that causes the device to initiate a
 * phone call using a phone number provided or specified in the properties of a
 * MenuItem. A MenuItem table for it can be created with
 * <code>MenuItemLoader.createItemTable(*, *, *, "unnamed.PhoneCallCommand", *)</code>.
 * <p>
 * The PhoneCallCommand object will attempt to place a phone call, or ask for
 * confirmation first, when {@link #createScreen()} is called.
 */
public final class PhoneCallCommand extends Page
{
   /**
    * Null when built by the public constructor; createScreen() then reads the "phoneNumber"
    * property.
    */
   private final String phoneNumber;
   
   /**
    * False only for the "yes" command made by createScreen(), so that command calls without asking
    * again.
    */
   private final boolean confirmFirst;

   /**
    * Builds a Hashtable with parameters needed to create a PhoneCallCommand
    * MenuItem.
    * 
    * @param phone the phone number to call.
    * @param title the command title
    * @return a Hashtable with the command's parameters
    */
   public static Hashtable buildParams(String phone, String title)
   {
      Hashtable table = new Hashtable();
      // The key must match the property name createScreen() reads.
      table.put("phoneNumber", phone);
      return MenuItemLoader.createItemTable(null, title, null, "unnamed.PhoneCallCommand",
         table);
   }

   /**
    * Creates a PhoneCallCommand object that will use the specified phone number
    * to place a phone call. This method will return null if making phone calls
    * is not supported by this device.
    * 
    * @param phoneNumber the phone number to call.
    * @return a PhoneCallCommand object, unless making phone calls is not supported by this device
    *         in which case it will return null.
    * @see #buildParams(String, String)
    */
   public static PhoneCallCommand createIfSupported(String phoneNumber)
   {
      DeviceManager deviceManager = DeviceManager.getInstance();
      // Callers must handle null on devices without phone calls.
      if (deviceManager.supportsPhoneCalls())
         return new PhoneCallCommand(phoneNumber);
      else
         return null;
   }

   /**
    * Constructs a new PhoneCallCommand using the given phone number.
    * 
    * @param phoneNumber the phone number to call when {#createScreen()} is
    *           called.
    */
   private PhoneCallCommand(String phoneNumber)
   {
      this(Resources.translate("TXT_CALL"), phoneNumber, true);
   }

   /**
    * Construts a new PhoneCallCommand with no phone number set. The phone
    * number should be specified in the MenuItem's properties.
    */
   public PhoneCallCommand()
   {
      // Uses the translated "call" title and asks for confirmation.
      this(null);
   }

   /**
    * Internal convenience constructor for PhoneCallCommand. Stores the phone
    * number.
    */
   private PhoneCallCommand(String name, String number, boolean confirm)
   {
      super(name, MenuItem.FLAG_SECONDARY);
      phoneNumber = number;
      confirmFirst = confirm;
   }

   /**
    * Attempts to call the phone number provided when this PhoneCallCommand
    * object was created or specified in the properties of the MenuItem used to
    * create this object (see {@link #PhoneCallCommand()} and
    * {@link #buildParams(String, String)}).
    * 
    * If confirmation is required and placing a call ends the application, a
    * confirmation panel is returned instead.
    * 
    * @return the confirmation panel, or null once the call was attempted
    * @throws IOException if no phone number available or the call cannot be placed
    */
   public ContainerPanel createScreen() throws IOException
   {
      String number = phoneNumber;
      // An empty number counts as missing, just like null.
      if (number == null || number.length() == 0)
         // The number was likely specified in the properties of a MenuItem, so
         // search for it.
         number = (String)getProperty("phoneNumber");
      if (number == null || number.length() == 0)
      {
         throw new IOException("No phone number to call.");
      }
      else if (confirmFirst && DeviceManager.getInstance().phoneCallKillsApp())
      {
         // Built with confirm false, so choosing it places the call directly.
         PhoneCallCommand okCommand = new PhoneCallCommand(Resources.translate("TXT_YES"), number, false);
         PagedListPanel confirmPanel = new PagedListPanel(Resources.translate("TXT_CALL_PROMPT"), okCommand);
         confirmPanel.addListener(new BackCommand(Resources.translate("TXT_NO")));
         return confirmPanel;
      }
      else
      {
         try
         {
            titled = DeviceManager.getInstance().makePhoneCall(number);
         }
         catch (Exception ex)
         {
            throw new IOException("Could not place the phone call: " + ex);
         }
         // Null is returned once the call attempt did not throw.
         return null;
      }
   }
}

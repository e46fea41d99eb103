package unnamed;

import com.garmin.obn.client.menu.ConstraintMenu;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.EditField;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.syspage.MenuItem;

public final class UsernameEntryPage extends Page
{
    public UsernameEntryPage()
    {
        // The title is the same for both modes.
        super(Resources.translate("TXT_RESET"), MenuItem.FLAG_EMPTY);
    }

    /** {@inheritDoc} */
    public ContainerPanel createScreen()
    {
        // The "mode" property must be set or equals throws; any value other than "new" is treated
        // as an existing account.
        final String mode = getProperty("mode");
        final EditField accountField;
        final EditField passField;
        String hnTitle = null;
        if(mode.equals("new"))
        {
            // New account setup is just a username selection.
            hnTitle = Resources.translate("TXT_USERNAME_CREATE");
        }
        else
        {
            // Existing account: the username is entered together with the password.
            hnTitle = Resources.translate("TXT_USERNAME_ENTER");
        }
        final ConstraintMenu menu = new ConstraintMenu();
        // The username field.
        accountField = EditField.create(hnTitle, 50);
        accountField.setInputMode((byte) 1);
        menu.addHeadComponent(accountField);
        menu.setTitle(AccountCommands.authInfoForm);
        
        final AccountCommand submit;
        if(mode.equals("new"))
        {
            // For the new account setup, just set the field and
            // use the standard command.
            submit = new AccountCommand(accountField);
        }
        else
        {
            // For existing accounts, use a command with a password field as well.
            hnTitle = Resources.translate("TXT_PASSWORD_ENTER");
            passField = EditField.create(hnTitle, 50);
            passField.setInputMode((byte) 1);
            // Only the password field is marked dirty.
            passField.markDirty(true);
            menu.addHeadComponent(passField);
            // The command takes the username first, then the password.
            submit = new AccountCommand(accountField, passField);
        }
        menu.setReturnItem(submit);
        return menu;
    }
}

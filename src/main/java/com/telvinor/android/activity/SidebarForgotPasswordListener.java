/*
 * Opens the password dialog in FORGOT mode and passes a Bundle that can carry the name already
 * typed into the sidebar's login field.
 */
package com.telvinor.android.activity;

import android.os.Bundle;
import android.view.View;

import com.telvinor.android.activity.dialog.PasswordDialog;

class SidebarForgotPasswordListener
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  SidebarForgotPasswordListener(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  public void onClick(View v)
  {
    Bundle data = new Bundle();
    // fieldValue is only added when the login name box has text, so an empty box leaves the dialog
    // field without a value.
    if (sidebar.loginName.getText().toString().length() > 0) {
      data.putString("fieldValue", sidebar.loginName.getText().toString());
    }
    // disableErrors is always set to true, whether or not a name was passed.
    data.putBoolean("disableErrors", true);
    sidebar.activity.showTakeawayDialog(new PasswordDialog(sidebar.activity, PasswordDialog.Mode.FORGOT), data);
  }
}

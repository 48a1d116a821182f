/*
 * Opens the registration dialog from the sidebar, replacing any dialog shown unless an emergency
 * exit message is up.
 */
package com.telvinor.android.activity;

import android.view.View;

import com.telvinor.android.activity.dialog.RegisterDialog;

class SidebarRegisterListener
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  SidebarRegisterListener(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  /**
   * Opens the register dialog with no extra data.
   */
  public void onClick(View v)
  {
    // Null state gives an empty form; a failed createAccount shows this dialog again with the
    // input and error code.
    sidebar.activity.showTakeawayDialog(new RegisterDialog(sidebar.activity), null);
  }
}

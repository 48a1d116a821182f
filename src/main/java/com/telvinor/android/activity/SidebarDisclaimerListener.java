/*
 * Shows the disclaimer dialog through the sidebar's activity with no extra data, and leaves the
 * drawer open.
 */
package com.telvinor.android.activity;

import android.view.View;

import com.telvinor.android.activity.dialog.DisclaimerDialog;

class SidebarDisclaimerListener
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  SidebarDisclaimerListener(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  public void onClick(View v)
  {
    sidebar.activity.showTakeawayDialog(new DisclaimerDialog(sidebar.activity), null);
  }
}

/*
 * Opens the order history dialog with no extra data, then asks the hosting activity to close the
 * drawer.
 */
package com.telvinor.android.activity;

import android.view.View;

import com.telvinor.android.activity.dialog.OrderHistoryDialog;

class SidebarOrderHistoryListener
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  SidebarOrderHistoryListener(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  public void onClick(View v)
  {
    sidebar.activity.showTakeawayDialog(new OrderHistoryDialog(sidebar.activity), null);
    sidebar.activity.closeDrawer();
  }
}

/*
 * Shows the colofon dialog through the sidebar's activity with no extra data, and does not close
 * the drawer.
 */
package com.telvinor.android.activity;

import android.view.View;

import com.telvinor.android.activity.dialog.ColofonDialog;

class SidebarColofonListener
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  SidebarColofonListener(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  public void onClick(View v)
  {
    sidebar.activity.showTakeawayDialog(new ColofonDialog(sidebar.activity), null);
  }
}

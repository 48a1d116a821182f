/*
 * Shows the tutorial dialog through the sidebar's activity with no extra data, and leaves the
 * drawer open.
 */
package com.telvinor.android.activity;

import android.view.View;

import com.telvinor.android.activity.dialog.TutorialDialog;

class SidebarTutorialListener
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  SidebarTutorialListener(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  public void onClick(View v)
  {
    sidebar.activity.showTakeawayDialog(new TutorialDialog(sidebar.activity), null);
  }
}

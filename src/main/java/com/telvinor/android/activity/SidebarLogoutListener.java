package com.telvinor.android.activity;

import android.view.View;

class SidebarLogoutListener
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  SidebarLogoutListener(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  /**
   * Logs out, then hides both the info and settings sections (8 is View.GONE).
   */
  public void onClick(View view)
  {
    sidebar.activity.logoutUser();
    sidebar.infoExpanded.setVisibility(8);
    sidebar.settingsExpanded.setVisibility(8);
  }
}

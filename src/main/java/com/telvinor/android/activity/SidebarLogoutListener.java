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
   * Logs out, then hides both the info and settings sections.
   */
  public void onClick(View view)
  {
    sidebar.activity.logoutUser();
    sidebar.infoExpanded.setVisibility(View.GONE);
    sidebar.settingsExpanded.setVisibility(View.GONE);
  }
}

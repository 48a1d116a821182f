package com.telvinor.android.activity;

import android.view.View;

class TakeawaySidebar$4
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  TakeawaySidebar$4(TakeawaySidebar sidebar)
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

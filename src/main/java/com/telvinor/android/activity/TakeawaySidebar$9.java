package com.telvinor.android.activity;

import android.view.View;

class TakeawaySidebar$9
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  TakeawaySidebar$9(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  /**
   * Opens the inbox activity; the drawer is not closed here.
   */
  public void onClick(View v)
  {
    sidebar.activity.startInboxActivity();
  }
}

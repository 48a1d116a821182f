package com.telvinor.android.activity;

import android.view.View;

class TakeawaySidebar$25
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  TakeawaySidebar$25(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  /**
   * Only closes the drawer.
   */
  public void onClick(View view)
  {
    sidebar.activity.closeDrawer();
  }
}

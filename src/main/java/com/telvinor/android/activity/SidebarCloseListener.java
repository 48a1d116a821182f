/*
 * Click handler that holds a sidebar only to reach the sidebar's activity and close its drawer on
 * every tap.
 */
package com.telvinor.android.activity;

import android.view.View;

class SidebarCloseListener
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  SidebarCloseListener(TakeawaySidebar sidebar)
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

/*
 * Click handler that holds its sidebar and turns every tap into a toggle of the sidebar's expanded
 * view 0; it keeps no state of its own.
 */
package com.telvinor.android.activity;

import android.view.View;

class SidebarAccountListener
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  SidebarAccountListener(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  /**
   * Toggles expanded section 0.
   */
  public void onClick(View view)
  {
    sidebar.toggleExpandedView(0);
  }
}

/*
 * Click handler for the sidebar's info entry, acting on the sidebar it was built with.
 */
package com.telvinor.android.activity;

import android.view.View;

import com.telvinor.android.EventTrackerManager;

class SidebarInfoListener
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  SidebarInfoListener(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  /**
   * Records the info tap, then toggles expanded section 1.
   */
  public void onClick(View view)
  {
    EventTrackerManager.trackInfo();
    
    // The number picks the section; the settings entry passes 2.
    sidebar.toggleExpandedView(1);
  }
}

/*
 * Click handler for the sidebar's settings entry, acting on the sidebar it was built with.
 */
package com.telvinor.android.activity;

import android.view.View;

import com.telvinor.android.EventTrackerManager;

class SidebarSettingsListener
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  SidebarSettingsListener(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  /**
   * Records the settings tap, then toggles expanded section 2.
   */
  public void onClick(View view)
  {
    EventTrackerManager.trackSettings();
    
    // The number picks the section; the info entry passes 1.
    sidebar.toggleExpandedView(2);
  }
}

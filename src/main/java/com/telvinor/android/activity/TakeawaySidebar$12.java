package com.telvinor.android.activity;

import android.view.View;

import com.telvinor.android.EventTrackerManager;

class TakeawaySidebar$12
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  TakeawaySidebar$12(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  /**
   * Records the info tap, then toggles expanded section 1.
   */
  public void onClick(View view)
  {
    EventTrackerManager.trackInfo();
    
    sidebar.toggleExpandedView(1);
  }
}

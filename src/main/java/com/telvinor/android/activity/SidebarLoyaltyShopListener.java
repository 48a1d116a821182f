/*
 * Opens the loyalty shop from the sidebar. For a logged-in user the activity first requests the
 * points, so the shop appears later, after the tap is tracked.
 */
package com.telvinor.android.activity;

import android.view.View;

import com.telvinor.android.EventTrackerManager;

class SidebarLoyaltyShopListener
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  SidebarLoyaltyShopListener(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  /**
   * Opens the loyalty shop first, then records the tap.
   */
  public void onClick(View view)
  {
    sidebar.activity.showLoyaltyShop();
    EventTrackerManager.trackBonusShop();
  }
}

/*
 * Opens the favorites dialog with no extra data, then asks the hosting activity to close the
 * drawer.
 */
package com.telvinor.android.activity;

import android.view.View;

import com.telvinor.android.activity.dialog.FavoriteDialog;

class SidebarFavoritesListener
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  SidebarFavoritesListener(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  public void onClick(View v)
  {
    sidebar.activity.showTakeawayDialog(new FavoriteDialog(sidebar.activity), null);
    sidebar.activity.closeDrawer();
  }
}

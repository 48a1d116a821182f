/*
 * Passes a click straight to the activity, which starts the inbox activity; the drawer is not
 * closed here.
 */
package com.telvinor.android.activity;

import android.view.View;

class SidebarInboxListener
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  SidebarInboxListener(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  public void onClick(View v)
  {
    sidebar.activity.startInboxActivity();
  }
}

package com.telvinor.android.activity;

import android.view.View;

import com.telvinor.android.activity.dialog.ColofonDialog;

class TakeawaySidebar$20
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  TakeawaySidebar$20(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  /**
   * Opens the colofon dialog with no extra data; the drawer stays open.
   */
  public void onClick(View v)
  {
    sidebar.activity.showTakeawayDialog(new ColofonDialog(sidebar.activity), null);
  }
}

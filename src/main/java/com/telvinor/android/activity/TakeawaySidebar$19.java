package com.telvinor.android.activity;

import android.view.View;

import com.telvinor.android.activity.dialog.DisclaimerDialog;

class TakeawaySidebar$19
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  TakeawaySidebar$19(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  /**
   * Opens the disclaimer dialog with no extra data; the drawer stays open.
   */
  public void onClick(View v)
  {
    sidebar.activity.showTakeawayDialog(new DisclaimerDialog(sidebar.activity), null);
  }
}

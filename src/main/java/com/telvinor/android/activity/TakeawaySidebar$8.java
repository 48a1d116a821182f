package com.telvinor.android.activity;

import android.view.View;

class TakeawaySidebar$8
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  TakeawaySidebar$8(TakeawaySidebar sidebar)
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

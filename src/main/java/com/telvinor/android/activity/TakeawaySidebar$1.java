package com.telvinor.android.activity;

import android.view.MotionEvent;
import android.view.View;

class TakeawaySidebar$1
  implements View.OnTouchListener
{
  final TakeawaySidebar sidebar;
  
  TakeawaySidebar$1(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  /**
   * Returning true consumes every touch, so none pass through the sidebar to views behind it.
   */
  public boolean onTouch(View v, MotionEvent event)
  {
    return true;
  }
}

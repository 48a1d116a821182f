/*
 * Touch handler for the sidebar that returns true for every event, which consumes each touch so it
 * goes no further.
 */
package com.telvinor.android.activity;

import android.view.MotionEvent;
import android.view.View;

class SidebarTouchListener
  implements View.OnTouchListener
{
  final TakeawaySidebar sidebar;
  
  SidebarTouchListener(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  public boolean onTouch(View v, MotionEvent event)
  {
    return true;
  }
}

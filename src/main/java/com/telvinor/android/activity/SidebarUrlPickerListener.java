/*
 * Closes the drawer and opens a URL picker dialog titled "Choose an URL", labelled with version
 * text and given two empty lists.
 */
package com.telvinor.android.activity;

import android.os.Build;
import android.view.View;

import com.telvinor.android.activity.dialog.URLPickerDialog;

import java.util.ArrayList;

class SidebarUrlPickerListener
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  SidebarUrlPickerListener(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  public void onClick(View v)
  {
    sidebar.activity.closeDrawer();
    // The label joins the fixed WS version text with the device's Android release string.
    String platformVersion = "WS version: 5.6, AND version: " + Build.VERSION.RELEASE;
    sidebar.activity.showTakeawayDialog(new URLPickerDialog(sidebar.activity, "Choose an URL", platformVersion, new ArrayList<>(), new ArrayList<>()), null);
  }
}

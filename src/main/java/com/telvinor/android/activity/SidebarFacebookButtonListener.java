/*
 * Passes a click on the sidebar's Facebook button on to a separate Facebook LoginButton, so that
 * button's own login flow runs instead.
 */
package com.telvinor.android.activity;

import android.view.View;

import com.facebook.login.widget.LoginButton;

class SidebarFacebookButtonListener
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  final LoginButton fbDummyButton;
  
  SidebarFacebookButtonListener(TakeawaySidebar sidebar, LoginButton fbDummyButton)
  {
    this.sidebar = sidebar;
    this.fbDummyButton = fbDummyButton;
  }
  
  public void onClick(View view)
  {
    fbDummyButton.performClick();
  }
}

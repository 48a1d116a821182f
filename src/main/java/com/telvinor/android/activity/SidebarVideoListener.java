/*
 * Closes the drawer, hides the info section and moves to the YouTube player screen with a slide
 * animation.
 */
package com.telvinor.android.activity;

import android.content.Intent;
import android.view.View;

import com.telvinor.android.R;

class SidebarVideoListener
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  SidebarVideoListener(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  public void onClick(View view)
  {
    // Closes the drawer and hides the info section before leaving.
    sidebar.activity.closeDrawer();
    sidebar.infoExpanded.setVisibility(View.GONE);
    // An explicit intent names YoutubePlayerActivity directly, built from the application context.
    Intent intent = new Intent(sidebar.activity.getApplicationContext(), YoutubePlayerActivity.class);
    sidebar.startActivity(intent);
    // Called right after startActivity, this replaces the default transition: the new screen
    // slides in from the right and the old one slides out to the left.
    sidebar.activity.overridePendingTransition(R.anim.anim_move_in_right, R.anim.anim_move_out_left);
  }
}

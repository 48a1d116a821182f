/*
 * Logs in with the name and password typed into the sidebar fields, or shows a short failure toast
 * when either field is empty.
 */
package com.telvinor.android.activity;

import android.view.View;
import android.widget.Toast;

import com.telvinor.android.R;
import com.telvinor.android.data.UserInfo;

class SidebarLoginListener
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  SidebarLoginListener(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  public void onClick(View v)
  {
    // Both lengths are checked before trimming. A name of "  " therefore passes this check but is
    // stored as an empty string by the trim below.
    if ((sidebar.loginName.getText().toString().length() > 0) && (sidebar.loginPassword.getText().toString().length() > 0))
    {
      // Each attempt replaces the sidebar's userInfo. Clearing the social token and setting type 0
      // marks this as a name-and-password login.
      sidebar.userInfo = new UserInfo();
      sidebar.userInfo.setUserName(sidebar.loginName.getText().toString().trim());
      sidebar.userInfo.setPassword(sidebar.loginPassword.getText().toString());
      sidebar.userInfo.setSocialToken(null);
      sidebar.userInfo.setSocialType(0);
      sidebar.activity.loginUser(sidebar.userInfo, true);
      // The password box is cleared only after loginUser has been called with the value it held.
      sidebar.loginPassword.setText("");
    }
    else
    {
      // A duration of 0 is Toast.LENGTH_SHORT.
      Toast.makeText(sidebar.activity, sidebar.activity.getString(R.string.takeaway_page, new Object[] { Integer.valueOf(R.string.login_dialog_section), Integer.valueOf(R.string.login_login_failed) }), 0).show();
    }
  }
}

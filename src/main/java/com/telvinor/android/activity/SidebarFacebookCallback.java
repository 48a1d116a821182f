/*
 * Receives the result of a Facebook login and turns it into a fresh UserInfo holding the access
 * token. It then hands that UserInfo to the activity's loginUser.
 */
package com.telvinor.android.activity;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.telvinor.android.data.UserInfo;

class SidebarFacebookCallback
  implements FacebookCallback<LoginResult>
{
  final TakeawaySidebar sidebar;
  
  SidebarFacebookCallback(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  public void onSuccess(LoginResult loginResult)
  {
    UserInfo userInfo = new UserInfo();
    // Social type 1 is the value used here for Facebook logins; the name-and-password login uses 0
    // and a null token.
    userInfo.setSocialType(1);
    userInfo.setSocialToken(loginResult.getAccessToken().getToken());
    sidebar.activity.loginUser(userInfo, true);
  }
  
  /**
   * A cancelled or failed login is ignored, and the user gets no message.
   */
  public void onCancel() {}
  
  public void onError(FacebookException exception) {}
}

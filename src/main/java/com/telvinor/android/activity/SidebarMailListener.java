/*
 * Opens an email draft to the app's own contact address, chosen through an app chooser.
 */
package com.telvinor.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.telvinor.android.R;

class SidebarMailListener
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  SidebarMailListener(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  public void onClick(View v)
  {
    // Closes the drawer and hides the info section.
    sidebar.activity.closeDrawer();
    sidebar.infoExpanded.setVisibility(View.GONE);
    

    // Unlike the customer-service handler, the address comes from a fixed string resource, does
    // not depend on the country, and no subject or body is added.
    String uriText = "mailto:" + sidebar.activity.getString(R.string.email_address);
    
    Uri uri = Uri.parse(uriText);
    
    Intent sendIntent = new Intent("android.intent.action.SENDTO");
    sendIntent.setData(uri);
    sidebar.startActivity(Intent.createChooser(sendIntent, sidebar.activity.getString(R.string.takeaway_page, new Object[] {Integer.valueOf(R.string.sidebar_section), Integer.valueOf(R.string.sidebar_email_client_selector)})));
  }
}

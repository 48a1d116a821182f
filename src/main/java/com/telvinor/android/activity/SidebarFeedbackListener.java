/*
 * Sends feedback by mail. A tap closes the drawer, then offers mail apps a message to the app's
 * address, whose body starts with a line naming the brand, app version, device and Android
 * release, followed by the translated feedback text.
 */
package com.telvinor.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.telvinor.android.R;

class SidebarFeedbackListener
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  SidebarFeedbackListener(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  public void onClick(View v)
  {
    // Closes the drawer and hides the info section first.
    sidebar.activity.closeDrawer();
    sidebar.infoExpanded.setVisibility(View.GONE);
    

    String uriText = "mailto:" + sidebar.activity.getString(R.string.email_address);
    
    Uri uri = Uri.parse(uriText);
    

    // The two trailing newlines leave a blank line between this device line and the feedback text
    // that follows in the body.
    String info = sidebar.activity.getResources().getString(R.string.brand_name) + " " + "4.15.1.1" + " - " + Build.MANUFACTURER + " " + Build.MODEL + " on Android " + Build.VERSION.RELEASE + "\n\n";
    
    // SENDTO with a mailto URI offers only mail apps. Subject, body and chooser title come from
    // sidebar strings.
    Intent emailIntent = new Intent("android.intent.action.SENDTO");
    emailIntent.setData(uri);
    // Passing two Integer ids makes the activity's resource override read the translated text for
    // section and key, not format the page string.
    emailIntent.putExtra("android.intent.extra.SUBJECT", sidebar.activity.getString(R.string.takeaway_page, new Object[] { Integer.valueOf(R.string.sidebar_section), Integer.valueOf(R.string.sidebar_mail_subject_feedback_and) }));
    
    emailIntent.putExtra("android.intent.extra.TEXT", info + sidebar.activity.getString(R.string.takeaway_page, new Object[] { Integer.valueOf(R.string.sidebar_section), Integer.valueOf(R.string.sidebar_mail_feedback_body) }));
    
    sidebar.startActivity(Intent.createChooser(emailIntent, sidebar.activity.getString(R.string.takeaway_page, new Object[] { Integer.valueOf(R.string.sidebar_section), Integer.valueOf(R.string.sidebar_email_client_selector) })));
  }
}

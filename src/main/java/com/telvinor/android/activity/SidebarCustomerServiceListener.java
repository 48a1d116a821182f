/*
 * Starts an email to the customer-service address of the current country. It closes the drawer and
 * hides the info section, then builds a SENDTO intent with a prefilled subject and body and opens
 * an app chooser for it. If the dataset has no current country, the drawer still closes but no
 * email is started.
 */
package com.telvinor.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.telvinor.android.R;
import com.telvinor.android.data.Country;

class SidebarCustomerServiceListener
  implements View.OnClickListener
{
  final TakeawaySidebar sidebar;
  
  SidebarCustomerServiceListener(TakeawaySidebar sidebar)
  {
    this.sidebar = sidebar;
  }
  
  public void onClick(View v)
  {
    sidebar.activity.closeDrawer();
    sidebar.infoExpanded.setVisibility(View.GONE);
    
    Country country = sidebar.dataset.getCurrentCountry();
    if (country != null)
    {
      // A mailto URI on a SENDTO intent limits the choice to apps that handle email addresses.
      String uriText = "mailto:" + country.getEmail();
      
      Uri uri = Uri.parse(uriText);
      
      Intent emailIntent = new Intent("android.intent.action.SENDTO");
      emailIntent.setData(uri);
      // Each text is looked up by formatting the takeaway_page pattern with two resource ids as
      // arguments: a section and an entry.
      emailIntent.putExtra("android.intent.extra.SUBJECT", sidebar.activity.getString(R.string.takeaway_page, new Object[] { Integer.valueOf(R.string.sidebar_section), Integer.valueOf(R.string.sidebar_mail_subject_cs_and) }));
      
      // The body is the popup mail text, then a blank line, then the order-number line with its
      // $order placeholder replaced by a single space.
      emailIntent.putExtra("android.intent.extra.TEXT", sidebar.activity.getString(R.string.foodtracker_page, new Object[] { Integer.valueOf(R.string.popup_section), Integer.valueOf(R.string.popup_mail_body) }) + "\n\n" + sidebar.activity.getString(R.string.takeaway_page, new Object[] { Integer.valueOf(R.string.sidebar_section), Integer.valueOf(R.string.sidebar_mail_order_number) }).replace("$order", " "));
      


      sidebar.startActivity(Intent.createChooser(emailIntent, sidebar.activity.getString(R.string.takeaway_page, new Object[] { Integer.valueOf(R.string.sidebar_section), Integer.valueOf(R.string.sidebar_email_client_selector) })));
    }
  }
}

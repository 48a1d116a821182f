/*
 * Holds a basket reference but does nothing when clicked, because its onClick body is empty.
 */
package com.telvinor.android.activity;

import android.view.View;

class BasketPanelListener
  implements View.OnClickListener
{
  final TakeawayBasket basket;
  
  BasketPanelListener(TakeawayBasket basket)
  {
    this.basket = basket;
  }
  
  public void onClick(View v) {}
}

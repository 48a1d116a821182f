/*
 * Click handler that tells the shared basket to close by calling closeBasket with false.
 */
package com.telvinor.android.activity;

import android.view.View;

class BasketCloseListener
  implements View.OnClickListener
{
  final TakeawayBasket basket;
  
  BasketCloseListener(TakeawayBasket basket)
  {
    this.basket = basket;
  }
  
  public void onClick(View v)
  {
    basket.closeBasket(false);
  }
}

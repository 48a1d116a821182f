/*
 * Click handler that closes its basket with false, the same call BasketCloseListener makes.
 */
package com.telvinor.android.activity;

import android.view.View;

class BasketOutsideListener
  implements View.OnClickListener
{
  final TakeawayBasket basket;
  
  BasketOutsideListener(TakeawayBasket basket)
  {
    this.basket = basket;
  }
  
  public void onClick(View v)
  {
    basket.closeBasket(false);
  }
}

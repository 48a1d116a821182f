package com.telvinor.android.activity;

import android.view.View;

class TakeawayBasket$2
  implements View.OnClickListener
{
  final TakeawayBasket basket;
  
  TakeawayBasket$2(TakeawayBasket basket)
  {
    this.basket = basket;
  }
  
  /**
   * Having a listener makes the view clickable, so taps stop here and do nothing.
   */
  public void onClick(View v) {}
}

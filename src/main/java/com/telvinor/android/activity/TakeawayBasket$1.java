package com.telvinor.android.activity;

import android.view.View;

class TakeawayBasket$1
  implements View.OnClickListener
{
  final TakeawayBasket basket;
  
  TakeawayBasket$1(TakeawayBasket basket)
  {
    this.basket = basket;
  }
  
  public void onClick(View v)
  {
    basket.closeBasket(false);
  }
}

/*
 * Receives getPayment outcomes: the data JSON, or a failure message.
 */
package com.valrifen.valrifen_lib;

public abstract interface ValrifenGetPaymentListener
{
  public abstract void onPaymentResultSucc(String paramString);

  public abstract void onPaymentResultFail(String paramString);
}

/*
 * Callback that receives the payOrder answer as a JSON string.
 */
package com.valrifen.valrifen_lib;

public abstract interface ValrifenPayOrderListener
{
  public abstract void onPayOrderResult(String paramString);
}

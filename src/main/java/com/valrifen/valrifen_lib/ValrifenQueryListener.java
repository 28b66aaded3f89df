/*
 * Callback that receives the query answer for a receipt as a JSON string.
 */
package com.valrifen.valrifen_lib;

public abstract interface ValrifenQueryListener
{
  public abstract void onQueryResult(String paramString);
}

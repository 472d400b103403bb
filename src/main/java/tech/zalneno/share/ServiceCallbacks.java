/*
 * Adapts one owner to two callback interfaces; owner must match whichever callback fires.
 */
package tech.zalneno.share;

import android.content.ContextWrapper;

public final class ServiceCallbacks implements Qr.Callback,Mdns.Listener{
public final ContextWrapper owner;
  public ServiceCallbacks(ContextWrapper owner){this.owner=owner;}
  @Override public void onCode(String code){MainActivity.onQrScanned((MainActivity)owner,code);}
  @Override public void onFound(Net.Found f){RecvService.onNetFound((RecvService)owner,f);}
}

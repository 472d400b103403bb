/*
 * Defers one of two calls: a Browse discovery step with its Context, or a MainActivity ping result
 * for one Pc. The constructor used fixes selector, so the casts in run() match the stored types.
 */
package tech.zalneno.share;

import android.content.Context;

public final class ContextRunnable implements Runnable{
public final int selector;
public final Object target;
public final Object arg;
public final int index;
  /**
   * For Browse, index carries the scan step that is passed to discover.
   */
  public ContextRunnable(Browse target,Context ctx,int step){selector=0;this.target=target;arg=ctx;index=step;}
  public ContextRunnable(MainActivity target,int index,Prefs.Pc pc){selector=1;this.target=target;this.index=index;arg=pc;}
  @Override public final void run(){
    switch(selector){
      case 0: Browse.discover((Browse)target,(Context)arg,index);break;
      default: MainActivity.onPingResult((MainActivity)target,index,(Prefs.Pc)arg);break;
    }
  }
}

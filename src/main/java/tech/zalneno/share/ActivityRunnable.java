/*
 * Turns a MainActivity static call into a Runnable: run() switches on selector and passes the
 * stored activity to the chosen method.
 */
package tech.zalneno.share;

public final class ActivityRunnable implements Runnable{
/**
 * Values 0 to 8 map to the cases below; any other value, including a negative one, falls to
 * showCannotReachToast.
 */
public final int selector;
public final MainActivity activity;
  public ActivityRunnable(MainActivity activity,int selector){this.selector=selector;this.activity=activity;}
  @Override public final void run(){
    switch(selector){
      case 0: MainActivity.renderTransferNow(activity);break;
      case 1: MainActivity.onStopSessionConfirmed(activity);break;
      case 2: MainActivity.updateFallback(activity);break;
      case 3: MainActivity.pingAllPcs(activity);break;
      case 4: MainActivity.refreshNow(activity);break;
      case 5: MainActivity.onLayoutReady(activity);break;
      case 6: MainActivity.showFirstRun(activity);break;
      case 7: MainActivity.dispatchServiceTick(activity);break;
      case 8: MainActivity.dispatchUploadTick(activity);break;
      default: MainActivity.showCannotReachToast(activity);break;
    }
  }
}

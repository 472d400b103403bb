/*
 * Runs one single-argument static routine chosen by selector, such as the Browse tick or the
 * RecvServer accept loop.
 */
package tech.zalneno.share;

import java.net.HttpURLConnection;

public final class SelectRunnable implements Runnable{
public final int selector;
public final Object target;
  /**
   * Any selector other than 0 to 3 treats target as an HttpURLConnection array.
   */
  public SelectRunnable(int selector,Object target){this.selector=selector;this.target=target;}
  @Override public final void run(){
    switch(selector){
      case 0: Browse.runTick((Browse)target);break;
      case 1: RecvServer.runAcceptLoop((RecvServer)target);break;
      case 2: RadarView.stepView((RadarView)target);break;
      case 3: UploadService.finishPending((UploadService)target);break;
      default: UploadService.disconnectQuietly((HttpURLConnection[])target);break;
    }
  }
}

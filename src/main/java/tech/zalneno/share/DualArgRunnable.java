/*
 * Defers a static call that takes a target and one argument to whichever thread runs it; selector
 * chooses among eight handlers in Browse, Io, MainActivity, Net, RecvServer and WifiDirect.
 */
package tech.zalneno.share;

import java.net.Socket;
import java.util.List;
import java.util.Map;

public final class DualArgRunnable implements Runnable{
public final int selector;
public final Object target;
public final Object arg;
  /**
   * Argument order is target, arg, selector; WifiDirect posts selector 5 for failures and 6 for
   * peers. Both objects are cast in run() with no check.
   */
  public DualArgRunnable(Object target,Object arg,int selector){this.selector=selector;this.target=target;this.arg=arg;}
  @Override public final void run(){
    switch(selector){
      case 0: Browse.deliverFound((Browse)target,(List)arg);break;
      case 1: Io.Watchdog.fireStalled((Io.Watchdog)target,(Runnable)arg);break;
      case 2: MainActivity.onPairFinished((MainActivity)target,(Prefs.Pc)arg);break;
      case 3: Net.scanHost((String)target,(Map)arg);break;
      case 4: RecvServer.dispatchHandle((RecvServer)target,(Socket)arg);break;
      case 5: WifiDirect.notifyFailed((WifiDirect)target,(String)arg);break;
      case 6: WifiDirect.notifyPeer((WifiDirect)target,(WifiDirect.Peer)arg);break;
      default: MainActivity.showToast((MainActivity)target,(String)arg);break;
    }
  }
}

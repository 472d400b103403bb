/*
 * Serves as the click listener for three dialogs, forwarding the dialog and the clicked position
 * to a static handler chosen by selector: 0 for rename, 1 for the device menu, any other value for
 * ShareActivity's PC picker.
 */
package tech.zalneno.share;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public final class DialogAction implements DialogInterface.OnClickListener{
public final int selector;
public final Activity activity;
public final Object first;
public final Object second;
  /**
   * first and second must match the types cast in onClick for this selector, or the click throws
   * ClassCastException; activity must be a MainActivity for selectors 0 and 1.
   */
  public DialogAction(Activity activity,Object first,Object second,int selector){this.selector=selector;this.activity=activity;this.first=first;this.second=second;}
  @Override public final void onClick(DialogInterface dialog,int position){
    switch(selector){
      case 0: MainActivity.onRenameConfirmed((MainActivity)activity,(EditText)first,(Prefs.Pc)second,dialog,position);break;
      case 1: MainActivity.onDeviceMenuChosen((MainActivity)activity,(String[])first,(MainActivity.Row)second,dialog,position);break;
      default: ShareActivity.onPcPicked((ShareActivity)activity,(List)first,(ArrayList)second,dialog,position);break;
    }
  }
}

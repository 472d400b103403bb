/*
 * Handles share intents by gathering the shared content URIs. With no paired computer it forwards
 * them to MainActivity; with one it sends at once; with several it first asks which one. Sending
 * records the chosen computer, hands the URIs to UploadService and closes the activity.
 */
package tech.zalneno.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** Receives shared files and sends them to a paired computer. */
public final class ShareActivity extends Activity {
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        ArrayList<Uri> uris = collect(getIntent());
        if (uris.isEmpty()) {
            Toast.makeText(this, "مفيش ملف أبعته", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        List<Prefs.Pc> pcs = new Prefs(this).pcs();
        if (pcs.isEmpty()) {
            // No computer paired yet: pass the files on to MainActivity with read access granted.
            Intent in = new Intent(this, MainActivity.class)
                    .putParcelableArrayListExtra("share", uris)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URIs also go into ClipData because FLAG_GRANT_READ_URI_PERMISSION covers URIs in
            // the intent data and ClipData but not extras; the first URI starts the clip and the
            // rest are added to it.
            ClipData cd = ClipData.newRawUri("", uris.get(0));
            for (int i = 1; i < uris.size(); i++) cd.addItem(new ClipData.Item(uris.get(i)));
            in.setClipData(cd);
            startActivity(in);
            finish();
            return;
        }
        // A single paired computer needs no choice, so the dialog is skipped.
        if (pcs.size() == 1) {
            go(pcs.get(0), uris);
            return;
        }
        String[] names = new String[pcs.size()];
        for (int i = 0; i < names.length; i++) names[i] = pcs.get(i).name;
        // names was filled in pcs order, so the dialog's item index picks the matching computer;
        // cancelling finishes without sending.
        new AlertDialog.Builder(this)
                .setTitle("تبعت لأنهي كمبيوتر؟")
                .setItems(names, new DialogAction(this, pcs, uris, 2))
                .setOnCancelListener(d -> finish())
                .show();
    }

    private static ArrayList<Uri> collect(Intent in) {
        ArrayList<Uri> out = new ArrayList<>();
        if (in == null) return out;
        if (Intent.ACTION_SEND.equals(in.getAction())) {
            // The typed getParcelableExtra exists from API 33; the older call is used below that.
            Uri u = Build.VERSION.SDK_INT >= 33
                    ? in.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class) : in.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) out.add(u);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(in.getAction())) {
            ArrayList<Uri> us = Build.VERSION.SDK_INT >= 33
                    ? in.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class) : in.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (us != null) out.addAll(us);
        }
        // ClipData is read only as a fallback when the stream extras gave nothing, and items
        // without a URI are skipped.
        if (out.isEmpty() && in.getClipData() != null) {
            for (int i = 0; i < in.getClipData().getItemCount(); i++) {
                if (in.getClipData().getItemAt(i).getUri() != null)
                    out.add(in.getClipData().getItemAt(i).getUri());
            }
        }
        return out;
    }

    /**
     * which is the dialog index and must be within pcs, in the order the names were listed.
     */
    static void onPcPicked(ShareActivity a, List pcs, ArrayList uris, DialogInterface d, int which) {
        a.go((Prefs.Pc) pcs.get(which), uris);
    }

    private void go(Prefs.Pc pc, ArrayList<Uri> uris) {
        // Stores the chosen id before the upload starts, then finishes, so the toast is the
        // activity's only visible output.
        new Prefs(this).lastPc(pc.id);
        UploadService.send(this, pc.id, uris);
        Toast.makeText(this, "بيبعت لـ " + pc.name + "…", Toast.LENGTH_SHORT).show();
        finish();
    }
}

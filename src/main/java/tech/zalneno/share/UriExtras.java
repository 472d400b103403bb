package tech.zalneno.share;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/** Typed reads of intent extras, for API 33 and later. */
final class UriExtras {
    private UriExtras() {}

    /** The "uris" list that UploadService.send puts, or null when the intent has none. */
    static ArrayList<Uri> uris(Intent in) {
        return in.getParcelableArrayListExtra("uris", Uri.class);
    }
}

package androidx.activity;

import com.google.mlkit.vision.codescanner.internal.GmsBarcodeScanningDelegateActivity;

/**
 * Keeps the activity passed in; the field is final and set only here.
 */
public final class e_2 extends androidx.activity.result.h {
	public final GmsBarcodeScanningDelegateActivity activity;
	public e_2( GmsBarcodeScanningDelegateActivity activity ) {
		this.activity = activity;
	}
}

/*
 * Holds the delegate activity passed to the constructor in a public final field, fixed after
 * construction.
 */
package androidx.activity;

import com.google.mlkit.vision.codescanner.internal.GmsBarcodeScanningDelegateActivity;

public final class b_2 implements a.b_2 {
	public final GmsBarcodeScanningDelegateActivity activity;
	public b_2( GmsBarcodeScanningDelegateActivity activity ) {
		this.activity = activity;
	}
}

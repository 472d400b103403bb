/*
 * A mutable holder of two public fields with no constructor, so both start null.
 */
package androidx.activity;

import androidx.lifecycle.z_2;

public final class f_2 {
	public Object a;
	public z_2 b;
}

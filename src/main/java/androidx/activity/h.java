/*
 * Keeps the constructor's argument and a fresh empty deque per instance; both references are
 * final.
 */
package androidx.activity;

import java.util.ArrayDeque;

public final class h {
	public final ArrayDeque b = new ArrayDeque<>();
	public final c_2 a;
	public h( c_2 a ) {
		this.a = a;
	}
}

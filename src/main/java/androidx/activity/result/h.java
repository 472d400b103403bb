package androidx.activity.result;

/** A type only: the superclass of androidx.activity.e_2, with nothing to inherit. */
public class h {
	public h() {
	}
}

package androidx.lifecycle;

/** A type only: the declared type of androidx.activity.f_2.b, which nothing calls. */
public class z_2 {
}

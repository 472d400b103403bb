package a;

/** A type only: androidx.activity.b_2 implements it and nothing calls a member on it. */
public interface b_2 {
}

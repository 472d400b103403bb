package androidx.activity;

/** A type only: androidx.activity.h keeps one and calls nothing on it. */
public class c_2 {
}

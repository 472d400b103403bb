/*
 * Builds the app's screens in code: factories for styled text views and inputs, a padded vertical
 * column, layout params with a top margin, dp-to-pixel conversion and colour alpha replacement.
 * The dp helper supplies every pixel size used by the other builders. input() routes its mono
 * variant through bindCodeField, whose watcher rewrites each edit with Codes.normalize and trims
 * it to six characters, so the transfer-code field holds the normalized text rather than the raw
 * keystrokes.
 */
package tech.zalneno.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

// Small view-building kit. asciiText and bindCodeField pin text to the US
// locale and LTR direction so digits and codes read left-to-right on a
// Persian locale.
final class Ui {
    public Ui(){}

    public static void asciiText(TextView tv) {
        // A null view is ignored, so callers can pass a lookup result unchecked.
        if (tv == null) return;
        tv.setTextLocale(Locale.US);
        tv.setTextDirection(View.TEXT_DIRECTION_LTR);
    }

    // 6-digit transfer-code field: US locale, LTR, centred text; input is
    // normalized and capped at six characters.
    public static void bindCodeField(EditText field) {
        field.setTextLocale(Locale.US);
        field.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        field.setTextDirection(View.TEXT_DIRECTION_LTR);
        field.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // Normalize the text in place; `self` guards against re-entry from replace().
        field.addTextChangedListener(new android.text.TextWatcher() {
            private boolean self;
            public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void onTextChanged(CharSequence s,int a,int b,int c){}
            // Runs after every edit: the text goes through Codes.normalize and is then cut to six
            // characters, so a seven-character normalized result such as 1234567 is written back
            // as 123456.
            public void afterTextChanged(android.text.Editable s){
                if (self) return;
                String clean = Codes.normalize(s.toString());
                if (clean.length() > 6) clean = clean.substring(0, 6);
                // Writing back only when the cleaned text differs leaves already-clean input
                // unedited.
                if (!clean.equals(s.toString())) {
                    self = true;
                    s.replace(0, s.length(), clean);
                    self = false;
                }
            }
        });
    }

    public static LinearLayout column(Activity a) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        // Children are laid out right-to-left; code fields reset their own direction to LTR in
        // bindCodeField.
        col.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int p = dp(a, 22);
        col.setPadding(p, dp(a, 8), p, 0);
        return col;
    }

    /**
     * The colour's own alpha is dropped and replaced: a runs 0..1 and is scaled to 0..255 with
     * truncation, so 0.5 gives 127.
     */
    public static int alpha(int color, float a) {
        return Color.argb((int) (a * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Scales by the screen density and truncates, e.g. 22 dp at density 2.0 gives 44 px.
     */
    public static int dp(Context c, float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics());
    }

    public static TextView text(android.content.Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(t.getTypeface(), Typeface.BOLD);
        return t;
    }

    public static EditText input(android.content.Context c, String hint, boolean mono) {
        EditText e = new EditText(c);
        e.setText(hint);
        e.setTextColor(c.getColor(R.color.ink));
        e.setHintTextColor(c.getColor(R.color.mut));
        e.setBackgroundResource(R.drawable.input_bg);
        int p = dp(c, 12);
        e.setPadding(p, p, p, p);
        e.setSingleLine(true);
        // The mono branch builds the centred numeric code field; other inputs get plain 16 sp text
        // capped at 40 characters.
        if (mono) {
            // The 6-digit transfer code: one numeric free-typing field,
            // sanitized by bindCodeField.
            e.setInputType(InputType.TYPE_CLASS_NUMBER);
            android.text.InputFilter.LengthFilter lf =
                    new android.text.InputFilter.LengthFilter(8);
            e.setFilters(new android.text.InputFilter[]{lf});
            e.setGravity(Gravity.CENTER);
            e.setTextSize(28);
            e.setLetterSpacing(0.22f);
            e.setHint("000000");
            bindCodeField(e);
        } else {
            e.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(40)});
            e.setTextSize(16);
        }
        return e;
    }

    public static LinearLayout.LayoutParams top(Context c, int dp) {
        // Fills the parent's width, wraps its content's height and converts the top margin from
        // dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(c, dp);
        return lp;
    }

}

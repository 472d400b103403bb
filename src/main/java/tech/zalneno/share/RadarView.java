/*
 * Draws three concentric rings and, while scanning, a tinted sweep gradient that turns about a
 * point 42% of the way down the view. A self-reposting tick works out the angle from elapsed
 * nanoseconds and invalidates about every 33 ms. It runs only while scanning is on and shown()
 * confirms the view is attached, visible, focused and laid out. The window lifecycle callbacks
 * restart or cancel that tick, so no frames are posted while the view cannot be seen. setScanning
 * resets the timing so a restart begins from a clean frame.
 */
package tech.zalneno.share;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/** Scanning radar — rings + rotating sweep. Frame-driven only while visible+
 *  scanning; cheap static look otherwise. */
public final class RadarView extends View {
  private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG), sweep = new Paint(Paint.ANTI_ALIAS_FLAG);
  private boolean scanning;
  private float angle;
  /**
   * Zero means no previous frame, so the first tick after a reset only records the time and does
   * not move the sweep.
   */
  private long lastNs;
  /**
   * Degrees per second, so one full turn takes 4 s.
   */
  private static final float SWEEP_SPEED = 90f;

  private final Runnable tick = new SelectRunnable(2, this);

  static void stepView(RadarView v) {
    if (!v.scanning || !v.shown()) return;
    long now = System.nanoTime();
    if (v.lastNs != 0) {
      float dt = (now - v.lastNs) / 1_000_000_000f;
      // Caps a step at 50 ms: after a 0.5 s stall the sweep moves 4.5 degrees instead of 45, so it
      // does not jump.
      if (dt > 0.05f) dt = 0.05f;
      v.angle = (v.angle + SWEEP_SPEED * dt) % 360f;
    }
    v.lastNs = now;
    v.invalidate();
    v.schedule();
  }

  public RadarView(Context c) { super(c); init(); }
  public RadarView(Context c, AttributeSet a) { super(c, a); init(); }
  public RadarView(Context c, AttributeSet a, int s) { super(c, a, s); init(); }

  private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

  private void init() {
    ring.setStyle(Paint.Style.STROKE);
    ring.setStrokeWidth(dp(1.2f));
    sweep.setStyle(Paint.Style.FILL);
  }

  private void schedule() {
    // Removing first keeps at most one pending tick, so repeated lifecycle calls cannot stack
    // parallel loops.
    removeCallbacks(tick);
    if (scanning && shown()) postDelayed(tick, 33);
  }

  private boolean shown() {
    return isAttachedToWindow() && getVisibility() == VISIBLE && getWindowVisibility() == VISIBLE
        && hasWindowFocus() && getWidth() > 0;
  }

  @Override public void onAttachedToWindow() { super.onAttachedToWindow(); schedule(); }
  @Override public void onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow(); }
  @Override public void onWindowVisibilityChanged(int v) { super.onWindowVisibilityChanged(v); if (v == VISIBLE) schedule(); else removeCallbacks(tick); }
  @Override protected void onVisibilityChanged(View changed, int v) { super.onVisibilityChanged(changed, v); if (v == VISIBLE) schedule(); else removeCallbacks(tick); }
  @Override public void onWindowFocusChanged(boolean f) { super.onWindowFocusChanged(f); if (f) schedule(); else removeCallbacks(tick); }
  /**
   * shown() needs a non-zero width, so a loop requested before layout only starts here.
   */
  @Override public void onSizeChanged(int w, int h, int pw, int ph) { super.onSizeChanged(w, h, pw, ph); if (scanning) schedule(); }

  public void setScanning(boolean on) {
    if (scanning == on) return;
    scanning = on; lastNs = 0;
    schedule();
    // Turning off needs one explicit redraw to erase the sweep; turning on is redrawn by the tick.
    if (!on) invalidate();
  }

  @Override public void onDraw(Canvas cv) {
    int accent = getContext().getColor(R.color.ac), lineCol = getContext().getColor(R.color.line);
    float cx = getWidth() / 2f, cy = getHeight() * 0.42f;
    float maxR = Math.min(getWidth(), getHeight()) * 0.42f;
    ring.setColor(lineCol);
    for (int i = 1; i <= 3; i++) cv.drawCircle(cx, cy, i * maxR / 3f, ring);
    if (!scanning) return;
    // Stops run from transparent, to the accent at alpha 0x33 at 0.12 of the turn, to the accent
    // with zero alpha at 0.35, so only a narrow wedge is tinted.
    Shader sg = new SweepGradient(cx, cy, new int[]{Color.TRANSPARENT, (accent & 0xFFFFFF) | 0x33000000, accent & 0xFFFFFF}, new float[]{0f, 0.12f, 0.35f});
    // The rotation goes on the shader's local matrix, not the canvas, so the rings stay fixed.
    Matrix m = new Matrix(); m.postRotate(angle, cx, cy); sg.setLocalMatrix(m);
    sweep.setShader(sg);
    cv.drawCircle(cx, cy, maxR, sweep);
    // Cleared so the shared paint carries no gradient into later draws.
    sweep.setShader(null);
    ring.setColor(accent);
    cv.drawCircle(cx, cy, dp(4), ring);
  }
}

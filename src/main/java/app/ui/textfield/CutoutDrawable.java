/*
 * Gradient drawable that erases a rectangle from itself after drawing. The paint uses DST_OUT, so
 * drawing with it clears the destination pixels under the rectangle. To keep that from clearing
 * what lies behind, the drawing happens in an offscreen layer: the host view's hardware layer, or
 * a canvas layer saved before the draw and restored after it.
 */
package app.ui.textfield;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;

public class CutoutDrawable extends GradientDrawable {
  public final RectF cutoutBounds;
  
  public final Paint cutoutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  
  public int layerId;
  
  public CutoutDrawable() {
    cutoutPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    // Under DST_OUT only the paint's alpha counts, so opaque white erases fully.
    cutoutPaint.setColor(Color.WHITE);
    cutoutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    cutoutBounds = new RectF();
  }
  
  public final boolean isHostView(Drawable.Callback callback) {
    boolean bool;
    if (callback instanceof View) {
      bool = true;
    } else {
      bool = false;
    } 
    return bool;
  }
  
  @Override
  public void draw(Canvas canvas) {
    Drawable.Callback callback = getCallback();
    if (isHostView(callback)) {
      ((View)callback).setLayerType(View.LAYER_TYPE_HARDWARE, null);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Canvas layer for callbacks that are not views; restoreToCount composites it back after the
      // cutout is drawn. Before API 21 the overload with flags is used.
      this.layerId = canvas.saveLayer(0.0F, 0.0F, canvas.getWidth(), canvas.getHeight(), null);
    } else {
      this.layerId = canvas.saveLayer(0.0F, 0.0F, canvas.getWidth(), canvas.getHeight(), null, Canvas.ALL_SAVE_FLAG);
    } 
    super.draw(canvas);
    canvas.drawRect(this.cutoutBounds, this.cutoutPaint);
    if (!isHostView(getCallback()))
      canvas.restoreToCount(this.layerId); 
  }
  
  public void setCutout(float left, float top, float right, float bottom) {
    // Invalidates only when the bounds change, so repeated calls with the same rectangle cause no
    // redraw.
    if (left != this.cutoutBounds.left || top != this.cutoutBounds.top || right != this.cutoutBounds.right || bottom != this.cutoutBounds.bottom) {
      this.cutoutBounds.set(left, top, right, bottom);
      invalidateSelf();
    } 
  }
  
  public void setCutout(RectF bounds) {
    setCutout(bounds.left, bounds.top, bounds.right, bounds.bottom);
  }
}

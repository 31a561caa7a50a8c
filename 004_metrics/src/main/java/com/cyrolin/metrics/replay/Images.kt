/*
 * Turns a drawable into a base64 JPEG data URL small enough to embed in a snapshot. It first
 * scales the pixel size down, then lowers the JPEG quality step by step until the URL fits.
 */
package com.cyrolin.metrics.replay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min

/** Encodes drawables as downscaled JPEG `data:` URLs. */
object Images {
  /** A JPEG `data:` URL for the drawable, scaled by at most 1/d and so that its longer
   *  side is at most 512 pixels, or null when it cannot be encoded within 65536
   *  characters. */
  fun encode(drawable: Drawable, w: Int, h: Int, d: Double): String? {
    if (w <= 0 || h <= 0) return null
    // Example: w = 1080, h = 1920, d = 2.625 gives a scale of min(0.381, 0.267) = 0.267, which
    // yields about 288×512.
    val scale = min(1.0 / d, 512.0 / max(w, h))
    // max(1, …) keeps a very thin drawable at least one pixel wide and high.
    val bw = max(1, (w * scale).toInt())
    val bh = max(1, (h * scale).toInt())
    val bitmap = if (drawable is BitmapDrawable && drawable.bitmap != null) {
      Bitmap.createScaledBitmap(drawable.bitmap, bw, bh, true)
    } else {
      // Other drawables are drawn into a fresh bitmap, then their bounds are restored.
      val b = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
      val c = Canvas(b)
      val old = drawable.copyBounds()
      drawable.setBounds(0, 0, bw, bh)
      drawable.draw(c)
      // Restoring the old bounds leaves the drawable positioned as it was before it was drawn
      // here.
      drawable.bounds = old
      b
    }
    // Lower the quality until the URL fits the size limit.
    for (q in intArrayOf(70, 45, 25)) {
      val out = ByteArrayOutputStream()
      // A failed compress returns null at once, without trying a lower quality.
      if (!bitmap.compress(Bitmap.CompressFormat.JPEG, q, out)) return null
      val url = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
      if (url.length <= WireframeBuilder.MAX_IMAGE_BYTES) return url
    }
    // Reached when even quality 25 gives a URL longer than 65536 characters.
    return null
  }
}

/*
 * Turns header TextViews into square touch targets that show a vector-drawn icon. applyBack and
 * applySettings both go through apply, which sizes the view to 48dp (or keeps a wrap_content
 * settings width), clears minimum sizes and sets the focus background. It then attaches a
 * HeaderIconDrawable of 24dp as the left compound drawable. The drawable scales a 24-unit design
 * grid into its bounds and draws either a stroked arrow or a filled gear.
 */
package de.drarora.streamy.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import de.drarora.streamy.R;

/** Styles header buttons as 48x48dp targets with 24dp drawn icons. */
final class HeaderIconStyler {
    private static final int BUTTON_SIZE_DP = 48;
    private static final int ICON_SIZE_DP = 24;

    private HeaderIconStyler() {
    }

    static void applyBack(TextView view) {
        apply(view, Icon.BACK);
    }

    static void applySettings(TextView view) {
        apply(view, Icon.SETTINGS);
    }

    private static void apply(TextView view, Icon icon) {
        int touchPx = dp(view, BUTTON_SIZE_DP);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Only a settings button whose layout width is WRAP_CONTENT keeps a text label; every back
        // button and any fixed-width settings button becomes a 48dp icon-only square.
        boolean wrapWidth = icon == Icon.SETTINGS && lp.width == ViewGroup.LayoutParams.WRAP_CONTENT;
        if (!wrapWidth) lp.width = touchPx;
        lp.height = touchPx;
        view.setLayoutParams(lp);
        // TextView and View each keep their own minimum size, so both pairs are zeroed; otherwise
        // a theme minimum could grow the view past 48dp.
        view.setMinWidth(0);
        view.setMinimumWidth(0);
        view.setMinHeight(0);
        view.setMinimumHeight(0);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundResource(R.drawable.bg_focusable);

        HeaderIconDrawable drawable = new HeaderIconDrawable(icon);
        int iconPx = dp(view, ICON_SIZE_DP);
        // setCompoundDrawables uses the bounds already set on the drawable, so they must be
        // assigned before it is attached below.
        drawable.setBounds(0, 0, iconPx, iconPx);
        if (wrapWidth) {
            // The labelled variant gets 16dp side padding and an 8dp gap between icon and text;
            // the icon-only branch clears both so the icon sits centred.
            int padding = dp(view, 16);
            view.setPadding(padding, 0, padding, 0);
            view.setText(R.string.settings);
            view.setCompoundDrawablePadding(dp(view, 8));
        } else {
            view.setPadding(0, 0, 0, 0);
            view.setText(null);
            view.setCompoundDrawablePadding(0);
        }
        view.setCompoundDrawables(drawable, null, null, null);
    }

    private static int dp(TextView view, int value) {
        // Converts dp to pixels and rounds; for example 48dp at density 2.625 gives 126px and 24dp
        // gives 63px.
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    private enum Icon {
        BACK,
        SETTINGS
    }

    private static final class HeaderIconDrawable extends Drawable {
        private final Icon icon;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        HeaderIconDrawable(Icon icon) {
            this.icon = icon;
            paint.setColor(Color.WHITE);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Icons are laid out on a 24x24 grid; the shorter side sets the scale and the grid is
            // centred in the bounds. For 63x63 bounds the scale is 2.625, so the grid spans the
            // whole square.
            float scale = Math.min(bounds.width(), bounds.height()) / 24f;
            float left = bounds.exactCenterX() - 12f * scale;
            float top = bounds.exactCenterY() - 12f * scale;
            // Saving and restoring to the count keeps this translate and scale from affecting
            // whatever the canvas draws next.
            int restore = canvas.save();
            canvas.translate(left, top);
            canvas.scale(scale, scale);
            if (icon == Icon.BACK) drawBack(canvas); else drawSettings(canvas);
            canvas.restoreToCount(restore);
        }

        private void drawBack(Canvas canvas) {
            // The single Paint is shared by both icons, so each draw path sets its own style
            // before drawing.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.35f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            path.reset();
            // A horizontal shaft runs from x 19 to x 5 on the centre line, then a chevron goes
            // from (11,6) through the tip (5,12) to (11,18).
            path.moveTo(19f, 12f);
            path.lineTo(5f, 12f);
            path.moveTo(11f, 6f);
            path.lineTo(5f, 12f);
            path.lineTo(11f, 18f);
            canvas.drawPath(path, paint);
        }

        private void drawSettings(Canvas canvas) {
            paint.setStyle(Paint.Style.FILL);
            path.reset();
            for (int i = 0; i < 32; i++) {
                // 32 points step 11.25 degrees clockwise from the top; indices 1 and 2 of each
                // group of four use the outer radius, giving 8 teeth, each two points wide with
                // two inner points between teeth.
                float radius = i % 4 == 1 || i % 4 == 2 ? 10.35f : 8.15f;
                double angle = -Math.PI / 2d + i * Math.PI / 16d;
                float x = 12f + (float) Math.cos(angle) * radius;
                float y = 12f + (float) Math.sin(angle) * radius;
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            path.close();
            path.addCircle(12f, 12f, 3.15f, Path.Direction.CW);
            // Even-odd filling turns the inner circle into a hole through the gear.
            path.setFillType(Path.FillType.EVEN_ODD);
            canvas.drawPath(path, paint);
        }

        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}

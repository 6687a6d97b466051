/*
 * Draws a guide overlay that clears two padded ovals over on-screen buttons, outlines them with
 * dashed white strokes and places a hint image next to each. Positions and image resources arrive
 * through setTipsPosition, which stores them and requests a redraw. onDraw draws nothing until the
 * first rectangle is set, and from then on it needs the second rectangle as well.
 */
package com.cytevo.soundtest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cytevo.soundtest.util.AppUtils;

public class GuideView extends View {

	private final Context context;
	private int[] firstRect;
	private int[] secondRect;

	private int firstIconRes;
	private int secondIconRes;

	public GuideView(Context context) {
		this(context, null);
	}

	public GuideView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GuideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	private void init() {

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (firstRect != null) {
			// Punch transparent ovals around both highlighted buttons
			Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
			eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			eraser.setAntiAlias(true);
			// Each array is read as left, top, right, bottom. For example, firstRect {100, 200,
			// 300, 260} gives an oval from (80, 190) to (320, 270), which is 20 px wider and 10 px
			// taller on each side.
			RectF rect = new RectF(firstRect[0] - 20, firstRect[1]- 10,
					firstRect[2] + 20, firstRect[3] + 10);
			RectF rect2 = new RectF(secondRect[0] - 20, secondRect[1]- 10,
					secondRect[2] + 20, secondRect[3] + 10);
			canvas.drawArc(rect, 0, 360, true, eraser);
			canvas.drawArc(rect2, 0, 360, true, eraser);

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);//设置只描边，不填充内部
			paint.setColor(Color.WHITE);//描边的颜色
			paint.setStrokeWidth(3);//描边的宽度
			paint.setPathEffect(new DashPathEffect(new float[]{10,10},0));
			canvas.drawArc(rect, 0, 360, true, paint);
			canvas.drawArc(rect2, 0, 360, true, paint);

			Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			Bitmap iconBmp = BitmapFactory.decodeResource(AppUtils.getResources(), firstIconRes);
			Bitmap iconBmp2 = BitmapFactory.decodeResource(AppUtils.getResources(), secondIconRes);
			int bmpWidth = iconBmp.getWidth();
			int bmpHeight = iconBmp.getHeight();
			int margin = AppUtils.dpToPx(20.0F);
			// The first image's top edge sits one oval height below the button top. It is shifted
			// left by its own width minus a 20 dp margin.
			canvas.drawBitmap(iconBmp, firstRect[0] - bmpWidth + margin, (int)(firstRect[1] + rect.height()), bitmapPaint);

			int bmpWidth2 = iconBmp2.getWidth();
			int bmpHeight2 = iconBmp2.getHeight();
			// The second image sits directly above the second button, with its bottom edge on the
			// button's top.
			canvas.drawBitmap(iconBmp2, secondRect[0] - bmpWidth2 + margin, secondRect[1] - bmpHeight2, bitmapPaint);
		}
	}

	public void setTipsPosition(int[] rect, int res, int[] rect2, int res2){
		firstRect = rect;
		firstIconRes = res;
		secondRect = rect2;
		secondIconRes = res2;
		invalidate();
	}
}

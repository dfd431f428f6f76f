/*
 * Renders split-flap card animations into a horizontal PNG sprite sheet. initialize must run
 * first: it sizes the tiles from the display density, loads the board image, and builds the
 * paints, text mask, gradient shade and shadow paint that the other methods read. animateFlip then
 * takes each pair of neighbouring values and draws frameCount tiles in which the old card's top
 * half folds down to reveal the new card. It uses drawLabel to put text on copies of the board and
 * keeps four half-card bitmaps in fields while each transition is drawn. The finished sheet is
 * written to app storage under the name getImageFile builds from the values.
 */
package com.telnozo.flipclock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;

public final class FlipAnimator {

	/**
	 * Tiles per transition; with slotCount values there are slotCount - 1 transitions laid side by
	 * side in sheet.
	 */
	private int frameCount;
	private int slotCount;
	private int tileWidth;
	private int tileHeight;
	/**
	 * Middle of a tile; the card halves are placed around it, with the fold line at centerY.
	 */
	private int centerX;
	private int centerY;
	
	private Context context = null;
	private DisplayMetrics metrics = new DisplayMetrics();
	/**
	 * Strip of tileWidth * frameCount * (slotCount - 1) by tileHeight pixels, reused and cleared
	 * by each animateFlip call.
	 */
	private Bitmap sheet = null;
	private Canvas sheetCanvas = null;
	
	private Bitmap board = null;
	private Paint textPaint = null;
	
	// alpha mask and gradient used to shade the label text
	private Bitmap alphaMask = null;
	private Bitmap shade = null;
	private Paint shadowPaint;
	/**
	 * Set to -1, -1 in initialize, so each shadow copy gets a blank one-pixel border on its left
	 * and top while its content stays aligned with the card.
	 */
	private int[] offsets;
	
	private Paint smallTextPaint = null;
    /**
     * Last array passed to animateFlip; it also names the output file.
     */
    private String[] values;
	/**
	 * Halves of the old and new card for the transition being drawn; rebuilt and recycled once per
	 * transition.
	 */
	private Bitmap prevTop = null;
	private Bitmap nextBottom = null;
	private Bitmap nextTop = null;
	private Bitmap prevBottom = null;
	
	private Paint.FontMetrics textMetrics = null;
	private Paint.FontMetrics smallTextMetrics = null;
    private int boardWidth;
    private int boardHeight;
    private int leftHalfWidth;
    private int rightHalfWidth;
    private int upperHalfHeight;
    private int lowerHalfHeight;
	private int textBaseline;
	
	/**
	 * Stores the context and reads the default display's metrics; initialize later sizes the tiles
	 * from their density.
	 */
	public FlipAnimator(Context ctx) {
		context = ctx;
		WindowManager windowManager = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
	}

	/**
	 * Text has the form main#side. The part before '#' is centered large on the board, and an
	 * optional part after it is drawn small, turned a quarter turn counter-clockwise, near the
	 * right edge. Text goes to a separate buffer first so the masking touches only the text, and
	 * the buffer is then drawn over the given board, which is changed in place.
	 */
	private void drawLabel(Bitmap board, String valueIn) {
		// For example "12#AM" gives ["12", "AM"] and "05" gives ["05"].
		String[] values = valueIn.split("#");
		// An input made only of '#' splits to an empty array and leaves the board untouched.
		if(values.length <= 0)
			return;
		Bitmap buffer = Bitmap.createBitmap(boardWidth, boardHeight, Config.ARGB_8888);
		Canvas textCanvas = new Canvas(buffer);
		{
			// textPaint is center-aligned, so leftHalfWidth puts the text at the board's
			// horizontal middle.
			textCanvas.drawText(values[0], leftHalfWidth, textBaseline, textPaint);
			
			if(values.length > 1)
			{
				// After the -90 rotation the text runs upward from its anchor. x keeps its descent
				// inside the right edge, moved in by half the gap between textBaseline and the
				// board bottom, and y starts it at the main baseline.
				float x = boardWidth - smallTextMetrics.descent - (boardHeight - textBaseline) / 2;
				float y = textBaseline;
				// save and restore stop the translate and rotate from reaching the masking draws
				// below.
				textCanvas.save();
				textCanvas.translate(x, y);
				textCanvas.rotate(-90);
				textCanvas.drawText(values[1], 0, 0, smallTextPaint);
				textCanvas.restore();
			}
			
			// keep the text inside the board and fill it with the gradient shade
			Paint alpha = new Paint();
			// DST_IN keeps text pixels only where the board itself is opaque.
			alpha.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
			textCanvas.drawBitmap(alphaMask, 0, 0, alpha);
			// SRC_IN then paints the gradient over the remaining text pixels: their coverage is
			// kept, but their color comes from the shade.
			alpha.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
			textCanvas.drawBitmap(shade, 0, 0, alpha);
		}
		
		Canvas boardCanvas = new Canvas(board);
		{
			boardCanvas.drawBitmap(buffer, 0, 0, null);
			// The buffer is only needed until it is drawn, so it is recycled at once.
			buffer.recycle();
			
			if("".length() > 0) {
				int textHeight = boardHeight * 12 / 100;
				
				TextPaint textPaint = new TextPaint();
		        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		        textPaint.setTextSize(textHeight);
		        textPaint.setColor(Color.rgb(100, 100, 180));
		        textPaint.setAntiAlias(true);
		        
		        StaticLayout layout = new StaticLayout("", textPaint, boardWidth,
		        		Alignment.ALIGN_CENTER, 0.7f, 0.0f, false);
			        
		        layout.draw(boardCanvas);
	        }
		}
	}

    /**
     * Builds the name from the values: {"59", "00"} gives flip_59_00.png and {"11#AM", "12#PM"}
     * gives flip_11#AM_12#PM.png in the app files directory. animateFlip writes to this same name.
     */
    public static File getImageFile(Context context, String[] values) {
    	String name = "flip";
    	for(String i : values)
    		name += "_" + i;
		name += ".png";
		return new File(context.getFilesDir(), name);
    }

    /**
     * Returns null without drawing when the number of values differs from slotCount, which is 2
     * after initialize. Otherwise it returns the PNG file, even when writing failed and was only
     * logged. initialize must run first, since it creates sheet, board and the paints.
     */
    public final File animateFlip(String[] valuesIn) {
    	values = valuesIn;
		if(values.length != slotCount)
			return null;
		DebugLog.debug("debug", "start animate");
		// Clears the shared sheet so no frames from an earlier call remain.
		sheet.eraseColor(0);
		
		// frameBmp and flapBmp are reused across every frame and erased at the start of each.
		Bitmap frameBmp = Bitmap.createBitmap(tileWidth, tileHeight, Config.ARGB_8888);
	    Canvas frameCvs = new Canvas(frameBmp);

    	Bitmap flapBmp = Bitmap.createBitmap(tileWidth, tileHeight, Config.ARGB_8888);
    	Canvas flapCvs = new Canvas(flapBmp);
    	
    	// One transition per neighbouring pair; with slotCount 2 this runs once, for values[0] to
    	// values[1].
    	for(int s = 0; s < slotCount - 1; s++) {
	    	{
				String prevText = values[s];
		    	Bitmap prevBoard = board.copy(Config.ARGB_8888, true);
				drawLabel(prevBoard, prevText);
				
				// The top half is boardHeight / 2 high and the bottom gets the rest, so an odd
				// height gives the extra row to the bottom half; the bottom copy is drawn shifted
				// up by upperHalfHeight.
				prevTop = Bitmap.createBitmap(boardWidth, boardHeight / 2, Config.ARGB_8888);
		    	Canvas cvs = new Canvas(prevTop);
		    	cvs.drawBitmap(prevBoard, 0, 0, null);
				
		    	prevBottom = Bitmap.createBitmap(boardWidth, boardHeight - boardHeight / 2, Config.ARGB_8888);
		    	cvs = new Canvas(prevBottom);
		    	cvs.drawBitmap(prevBoard, 0, -upperHalfHeight, null);
	    		
	    		prevBoard.recycle();
	    		{
		    		String nextText = values[s + 1];
			    	Bitmap nextBoard = board.copy(Config.ARGB_8888, true);
	    			drawLabel(nextBoard, nextText);
	    			
	    			nextTop = Bitmap.createBitmap(boardWidth, boardHeight / 2, Config.ARGB_8888);
			    	cvs = new Canvas(nextTop);
			    	cvs.drawBitmap(nextBoard, 0, 0, null);
			    	
	    			nextBottom = Bitmap.createBitmap(boardWidth, boardHeight - boardHeight / 2, Config.ARGB_8888);
			    	cvs = new Canvas(nextBottom);
			    	cvs.drawBitmap(nextBoard, 0, -upperHalfHeight, null);
	    			
		    		nextBoard.recycle();
	    		}
	    	}
    		
    		for(int t = 0; t < frameCount; t++)
    		{
    			frameBmp.eraseColor(0);
    			flapBmp.eraseColor(0);

    			// Angles step evenly from 0 to 180 inclusive, so frameCount must be above 1. With
    			// 10 frames, t = 1 gives 180 / 9 = 20, so the frames are at 0, 20, 40 and so on up
    			// to 180.
    			int angle = t * 180 / (frameCount - 1);
    			double p = Math.PI * angle / 180;
    			
    			// the flipping half is drawn as a mesh squeezed by the rotation angle
    			{
		    		// da is the flap's projected height: cos shrinks it to zero at 90 degrees and
		    		// makes it negative past 90, which puts the moving edge below the fold. dv and
		    		// ds widen the far edge by sin of the angle times the gap between card and
		    		// tile edge, most at 90 degrees.
		    		int da = (int)(Math.cos(p) * (angle < 90 ? upperHalfHeight : lowerHalfHeight));
		    		int dv = (int)(Math.sin(p) * (centerX - leftHalfWidth));
		    		int ds = (int)(Math.sin(p) * (tileWidth - centerX - rightHalfWidth));
		    		if(angle < 90)
		    		{
		        		// One mesh cell, with corners in the order top-left, top-right,
		        		// bottom-left, bottom-right. Before 90 degrees the old top half keeps its
		        		// bottom edge on the fold, and its top edge sits at centerY - da.
		        		float[] verts = new float[] {
		        			centerX - leftHalfWidth - dv, centerY - da,
		        			centerX + rightHalfWidth + ds, centerY - da,
		        			centerX - leftHalfWidth, centerY,
		        			centerX + rightHalfWidth, centerY,
		        		};
	    				flapCvs.drawBitmapMesh(prevTop, 1, 1, verts, 0, null, 0, null);
		    		}
		    		else
		    		{
		        		// From 90 degrees on, the new bottom half keeps its top edge on the fold,
		        		// and its bottom edge sits at centerY - da, below the fold because da is
		        		// now negative.
		        		float[] verts = new float[] {
		        			centerX - leftHalfWidth, centerY,
		        			centerX + rightHalfWidth, centerY,
		        			centerX - leftHalfWidth - dv, centerY - da,
		        			centerX + rightHalfWidth + ds, centerY - da,
		        		};
		    			flapCvs.drawBitmapMesh(nextBottom, 1, 1, verts, 0, null, 0, null);
		    		}
    			}

    			// The new card's top half is uncovered as soon as folding starts, so it is drawn
    			// at every angle above 0.
    			if(angle > 0) {
	    			// blurred outline behind the upper half of the next card
	    			Bitmap shadow = nextTop.copy(Config.ALPHA_8, true);
					Bitmap shadow2 = Bitmap.createBitmap(shadow.getWidth() - offsets[0], shadow.getHeight() - offsets[1], Config.ALPHA_8);
					{
						Canvas shadowCanvas = new Canvas(shadow2);
						shadowCanvas.drawBitmap(shadow, -offsets[0], -offsets[1], null);
					}
	    			frameCvs.drawBitmap(shadow2, centerX - leftHalfWidth + offsets[0], centerY - upperHalfHeight + offsets[1], shadowPaint);
    			}
    			
    			// The old card's bottom half stays visible until the flap lands at 180.
    			if(angle < 180) {
	    			// blurred outline behind the lower half of the previous card
	    			Bitmap shadow = prevBottom.copy(Config.ALPHA_8, true);
					Bitmap shadow2 = Bitmap.createBitmap(shadow.getWidth() - offsets[0], shadow.getHeight() - offsets[1], Config.ALPHA_8);
					{
						Canvas shadowCanvas = new Canvas(shadow2);
						shadowCanvas.drawBitmap(shadow, -offsets[0], -offsets[1], null);
					}
	    			frameCvs.drawBitmap(shadow2, centerX - leftHalfWidth + offsets[0], centerY + offsets[1], shadowPaint);
    			}
    			
    			// At 0 and 180 the flap's shadow goes beneath the still halves; in between it is
    			// drawn over them, so the moving flap casts onto the card below.
    			Bitmap shadow = flapBmp.copy(Config.ALPHA_8, true);
    			if(angle == 0 || angle == 180)
    			{
	    			frameCvs.drawBitmap(shadow, 0, 0, shadowPaint);
    			}
    			
    			if(angle > 0)
	    			frameCvs.drawBitmap(nextTop, centerX - leftHalfWidth, centerY - upperHalfHeight, null);
    			if(angle < 180)
	    			frameCvs.drawBitmap(prevBottom, centerX - leftHalfWidth, centerY, null);
    			if(angle > 0 && angle < 180)
    			{
	    			frameCvs.drawBitmap(shadow, 0, 0, shadowPaint);
    			}
    			// The flap is drawn last so it covers everything else in the frame.
    			frameCvs.drawBitmap(flapBmp, 0, 0, null);
    			
    			// Column frameCount * s + t: with 10 frames, transition 0 frame 3 lands at x = 3 *
    			// tileWidth.
    			sheetCanvas.drawBitmap(frameBmp, (frameCount * s + t) * tileWidth, 0, null);
    		}
	    	// The four halves are rebuilt for the next transition, so they are freed here.
	    	prevTop.recycle();
	    	prevBottom.recycle();
	    	nextTop.recycle();
	    	nextBottom.recycle();
    	}
    	frameBmp.recycle();
    	flapBmp.recycle();
    	DebugLog.debug("debug", "stop animate");
    	
    	File imageFile = FlipAnimator.getImageFile(context, values);
    	try {
    		// openFileOutput writes into the same files directory that getImageFile uses, so only
    		// the name is passed.
    		FileOutputStream fos = context.openFileOutput(imageFile.getName(), Context.MODE_WORLD_READABLE);
    		// PNG is lossless, so the quality value of 75 has no effect.
    		sheet.compress(Bitmap.CompressFormat.PNG, 75, fos);
    		fos.flush();
    		fos.close();
    	}catch(Exception e) {
    		DebugLog.error("FlipClock", e.toString());
    	}
    	return imageFile;
	}

	/**
	 * Sets up two values per call and ten frames per flip. Tiles are 120 by 80 density-independent
	 * pixels, for example 180 by 120 pixels at density 1.5. The board is split like the card
	 * halves, so an odd width or height puts the extra pixel in the right or lower half.
	 */
	public final void initialize() {
		frameCount = 10;
		slotCount = 2;
		tileWidth = (int)(120.0f * metrics.density);
		tileHeight = (int)(80.0f * metrics.density);
		centerX = tileWidth / 2;
		centerY = tileHeight / 2;
		sheet = Bitmap.createBitmap(tileWidth * frameCount * (slotCount - 1), tileHeight, Config.ARGB_8888);
		sheetCanvas = new Canvas(sheet);

		board = BitmapFactory.decodeResource(context.getResources(), R.drawable.board);
		boardWidth = board.getWidth(); boardHeight = board.getHeight();
		leftHalfWidth = boardWidth / 2;
		upperHalfHeight = boardHeight / 2;
		rightHalfWidth = boardWidth - leftHalfWidth;
		lowerHalfHeight = boardHeight - upperHalfHeight;
		
		textPaint = new Paint();
		FontLoader.applyFont(context, textPaint);
		textPaint.setTextAlign(Align.CENTER);
		// Main text is 90% of the board height; the side text set below is 10%.
		textPaint.setTextSize(boardHeight * 90 / 100);
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		textMetrics = textPaint.getFontMetrics();
		// Centers the font's top-to-bottom box on the fold line: with top -90 and bottom 20 the
		// baseline is upperHalfHeight + 55 - 20 = upperHalfHeight + 35, so the box spans 55 pixels
		// each side of the fold.
		textBaseline = (int)(upperHalfHeight + (textMetrics.bottom - textMetrics.top) / 2 - textMetrics.bottom);
		
		// alpha mask of the board and the gradient shade for the text
		{
			// The board's alpha is kept as an ARGB bitmap for the DST_IN draw in drawLabel.
			alphaMask = board.extractAlpha().copy(Config.ARGB_8888, true);
			shade = Bitmap.createBitmap(boardWidth, boardHeight, Config.ARGB_8888);
	    	Canvas cvs = new Canvas(shade);
			Paint paint = new Paint();
			{
				paint.setStyle(Paint.Style.FILL);
				// Each half gets its own vertical gradient, which restarts at the fold line.
				paint.setShader(new LinearGradient(
						0, 0,                // 開始座標
						0, upperHalfHeight,
						new int[] { 0xff555555, 0xff000000 },
						new float[] { 0.f, 1.f },
						Shader.TileMode.CLAMP));
				cvs.drawRect(0, 0, boardWidth, upperHalfHeight, paint);

				paint.setShader(new LinearGradient(
						0, upperHalfHeight,                // 開始座標
						0, boardHeight,
						new int[] { 0xff777777, 0xff333333, 0xff000000 },
						new float[] { 0.f, 0.2f, 1.f },
						Shader.TileMode.CLAMP));
				cvs.drawRect(0, upperHalfHeight, boardWidth, boardHeight, paint);
			}
		}

		// Copies textPaint, including the typeface set by FontLoader, then left-aligns it for the
		// rotated side label.
		smallTextPaint = new Paint(textPaint);
		smallTextPaint.setTextAlign(Align.LEFT);
		smallTextPaint.setTextSize(boardHeight * 10 / 100);
		
		smallTextPaint.setFakeBoldText(true);

		smallTextMetrics = smallTextPaint.getFontMetrics();
		
		// blurred outline drawn behind the card halves
		shadowPaint = new Paint();
		shadowPaint.setColor(Color.BLACK);
		shadowPaint.setMaskFilter(new android.graphics.BlurMaskFilter(0.5f, BlurMaskFilter.Blur.OUTER));
		offsets = new int[2];
		offsets[0] = -1;
		offsets[1] = -1;
	}

}

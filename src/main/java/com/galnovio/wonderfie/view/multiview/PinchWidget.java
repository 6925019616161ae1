/*
 * Keeps one bitmap placed on a view by a center point, a uniform scale and a rotation in radians,
 * and turns these into an unrotated bounding box through setTransform, which layoutInView,
 * applyPosition, onPinch and updateTransform all call. draw rotates the canvas about the center,
 * paints a border, the color-filtered bitmap and up to two small corner images, and leaves the
 * rotation in the shared transform matrix and the corner boxes in fields. The hit tests read that
 * matrix and those boxes, so they reflect the state of the last draw. The brightness, hue,
 * saturation and contrast setters rebuild one color matrix for the bitmap paint, and the geometry
 * and label travel through a Parcel.
 */
package com.galnovio.wonderfie.view.multiview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.image.JsonUtils;

public class PinchWidget implements Parcelable{
	/**
	 * Center of the image in view coordinates; zero on either axis makes layoutInView put it at
	 * the view's center instead.
	 */
	float pivotX = 0f;
	float pivotY = 0f;
	float scale = 1f;
	/**
	 * Angle in radians; applyCanvasTransform converts it to degrees.
	 */
	float rotation = 0f;
	/**
	 * Selects the highlight border color, and gates the corner images and the overlay and
	 * auxiliary hit tests.
	 */
	boolean enabled = false;
	/** 高亮颜色**/
	int highlightColor = Color.parseColor("#ff9000");
	/** 普通状态下框的颜色**/
	int defaultBorderColor = Color.WHITE;

	/**
	 * Anchor point for the pinch distance; zero means unset, and onPinch fills it on its first
	 * call.
	 */
	float firstTouchX;
	float firstTouchY;
	/**
	 * Scale that onPinch multiplies; a pinch with no change in distance leaves scale equal to it.
	 */
	float scaleBase;
	Paint borderPaint;

	/** 原图**/
	Bitmap contentBitmap;
	/** 覆盖层贴图**/
    Bitmap overlayBitmap;
    /** 辅助贴图**/
    Bitmap auxBitmap;
    /** 原图或贴图所在view的宽高 **/
    int viewWidth;
	int viewHeight;
    /** overlayBitmap 应该缩到长宽 **/
    int regionWidth;
    int regionHeight;
    
    /**
     * Unrotated bounds of the scaled bitmap, recomputed by setTransform; draw and the content hit
     * test rotate them with the transform matrix.
     */
    float left;
    float right;
    float top;
    float bottom;
    /** 可点击overlay区域的大小 **/
    float overlayLeft;
    float overlayRight;
    float overlayTop;
    float overlayBottom;
    /** 可点击auxiliary区域的大小 **/
    float auxLeft;
    float auxRight;
    float auxTop;
    float auxBottom;
    /** 覆盖层位置 **/
    int overlayPosition = 3;
    /** 覆盖层是否可见 **/
    private boolean overlayVisible = true;
    /** 辅助贴图位置 **/
    int auxPosition = 4;
    /** 点击命中是否更加精确(使用像素判断)，透明像素处不算命中 **/
    private boolean pixelHitTest = false;

    /**
     * Paint for the content bitmap; carries the color filter built by updateColorFilter.
     */
    private Paint bitmapPaint;
    /**
     * At 127, brightness adds no offset, hue rotates by zero and saturation keeps its factor of 1,
     * while contrast gives a factor of 255/256.
     */
    private int brightness = 127;
    private int hue = 127;
    private int saturation = 127;
    private int contrast = 127;


    public float getRight() {
        return this.right;
    }

    /**
     * Shoelace formula, half the absolute cross-product sum, e.g. (0,0), (4,0), (0,3) gives |12| /
     * 2 = 6.
     */
    private double triangleArea(float[] p1, float[] p2, float[] p3) {
        return Math.abs((((((p1[0] * p2[1]) + (p2[0] * p3[1])) + (p3[0] * p1[1])) - (p2[0] * p1[1])) - (p3[0] * p2[1])) - (p1[0] * p3[1])) / 2.0d;
    }

    public float getBottom() {
        return this.bottom;
    }

    public float getLeft() {
        return this.left;
    }

    public float getTop() {
        return this.top;
    }

    public int getSaturation() {
        return this.saturation;
    }

    public float getScale() {
        return this.scale;
    }

    /**
     * Records the view size and re-runs setTransform with the stored scale and rotation; a zero
     * pivot coordinate falls back to the view center, e.g. a 1080x1920 view gives (540, 960).
     * Needs contentBitmap set, since setTransform reads its size.
     */
    public void layoutInView(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        float centerX = this.pivotX;
        if (centerX == 0f) {
            centerX = 0.5f * ((float) width);
        }
        float centerY = this.pivotY;
        if (centerY == 0f) {
            centerY = 0.5f * ((float) this.viewHeight);
        }
        Log.logDebug(getClass(), "mScaleFactor:" + this.scale);
        float currentScale = this.scale;
        setTransform(centerX, centerY, currentScale, currentScale, this.rotation);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; changing one order without the
     * other shifts every value. Bitmaps, enabled and the color settings are not in the parcel, so
     * they come back at their defaults. initPaints runs here because the parcel constructor does
     * not call the no-argument one.
     */
    public void readFromParcel(Parcel parcel) {
        initPaints();
        this.viewWidth = parcel.readInt();
        this.viewHeight = parcel.readInt();
        this.pivotX = parcel.readFloat();
        this.pivotY = parcel.readFloat();
        this.rotation = parcel.readFloat();
        this.scale = parcel.readFloat();
        this.right = parcel.readFloat();
        this.bottom = parcel.readFloat();
        this.left = parcel.readFloat();
        this.top = parcel.readFloat();
        this.label = parcel.readString();
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    public void setOverlayBitmap(Bitmap bitmap) {
        this.overlayBitmap = bitmap;
    }

    public void setRegionHeight(int height) {
        this.regionHeight = height;
    }

    public void setRegionWidth(int width) {
        this.regionWidth = width;
    }

    public void setOverlayVisible(boolean visible) {
        this.overlayVisible = visible;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;      
		updateColorFilter();
    }

    public void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public void setHue(int h) {
        this.hue = h;

        updateColorFilter();
    }

    /**
     * Recycles the bitmap held before, so callers must not keep drawing the old instance after
     * replacing it.
     */
    public void setContentBitmap(Bitmap bitmap) {
        if(this.contentBitmap != null && !this.contentBitmap.isRecycled()){
        	this.contentBitmap.recycle();
        	System.gc();
        	System.runFinalization();
        }
    	this.contentBitmap = bitmap;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
        
        updateColorFilter();
    }

    public void setRight(float right) {
        this.right = right;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public void setPixelHitTest(boolean pixelHitTest) {
        this.pixelHitTest = pixelHitTest;
    }

    /**
     * Clamps both scales to at least 0.3, then centers half the bitmap size (integer halving)
     * times the scale on the given point. Example: a 400x300 bitmap at (540, 960) with scale 1.5
     * has half sizes 300 and 225, giving left 240, top 735, right 840, bottom 1185. Only scalex is
     * kept in scale; scaley affects the vertical extent alone. Returns true on every path.
     */
    protected boolean setTransform(float positionX, float positionY, float scalex, float scaley, float rotateAngle) {
        scalex = scalex < 0.3f ? 0.3f : scalex;
        scaley = scaley < 0.3f ? 0.3f : scaley;

        float width = (this.contentBitmap.getWidth() / 2) * scalex;
        float height = (this.contentBitmap.getHeight() / 2) * scaley;
        this.pivotX = positionX;
        this.pivotY = positionY; 			// pivot is the center, not left and top

        this.scale = scalex;
        this.rotation = rotateAngle;

        this.left = positionX - width;
        this.top = positionY - height;
        this.right = width + positionX;
        this.bottom = height + positionY;

        return true;
    }
    
    /**
     * Takes position, scale and angle from the touch context; with useDefaultRotation set the
     * current pivot is kept, so only scale and angle change. If fixXYStates and lockPosition share
     * any bit, separate x and y scales are used, otherwise the single uniform scale.
     */
    public boolean applyPosition(TouchDispatcher.DrawContext touchReceiver, int lockPosition, int fixXYStates, boolean useDefaultRotation) {
    	float positionX = touchReceiver.getX();
        float positionY = touchReceiver.getY();
        if (useDefaultRotation) {
            positionX = pivotX;
            positionY = pivotY;
        }
        float scaleX = (fixXYStates & lockPosition) != 0? touchReceiver.getScaleX(): touchReceiver.getScale();
        float scaleY = (fixXYStates & lockPosition) != 0? touchReceiver.getScaleY(): touchReceiver.getScale();
        return setTransform(positionX, positionY, scaleX, scaleY, touchReceiver.getAngle());
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;     
        
        updateColorFilter();
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDefaultBorderColor(int color) {
        this.defaultBorderColor = color;
    }

    /**
     * Recomputes the bounds from the stored pivot, scale and rotation, e.g. after setScale or
     * setPivotX, which only set fields.
     */
    public void updateTransform() {
        float centerX = this.pivotX;
        float centerY = this.pivotY;
        float currentScale = this.scale;
        setTransform(centerX, centerY, currentScale, currentScale, this.rotation);
    }

   /**
    * The overlay box comes from the last drawOverlay pass, so it is current only after a draw
    * while enabled and visible.
    */
   public boolean isOverlayHit(float touchX, float touchY) {
       if (!(!this.enabled || !this.overlayVisible || this.overlayBitmap == null)) {
           return hitTestQuad(this.overlayLeft, this.overlayTop, this.overlayRight, this.overlayBottom, touchX, touchY);
       }
       return false;
   }

   public boolean isContentHit(float touchX, float touchY) {
       // Pixel mode: after the rotated-box check, the touch is rotated back by the inverse
       // transform and scaled into bitmap pixels, and a fully transparent pixel counts as a miss.
       if (this.pixelHitTest) {
           boolean insideQuad = hitTestQuad(this.left, this.top, this.right, this.bottom, touchX, touchY);
           if (!insideQuad) {
        	   //触点在原图之外
        	   return false;
           }
           if (this.contentBitmap != null) {
               try {
            	   
                   float[] point = new float[]{touchX,touchY};

                   Matrix localTransform = new Matrix();   
                   transform.invert(localTransform);
                   localTransform.mapPoints(point);     
                   
                   // Example: left 240 and scale 1.5 with an unrotated touch x of 390 give pixel
                   // column (390 - 240) / 1.5 = 100.
                   float pixelX = (point[0]-left)/scale;
                   float pixelY = (point[1]-top)/scale;
                   int contentHitColor = this.contentBitmap.getPixel((int) pixelX, (int) pixelY);

                   if (Color.alpha(contentHitColor) <= 0) {
                       return false;
                   }
               } catch (Exception e) {
               }
           }
           // Reached when no bitmap is set or the pixel lookup threw, such as for a coordinate
           // outside the bitmap; both count as a hit.
           return true;
       }
       return hitTestQuad(this.left, this.top, this.right, this.bottom, touchX, touchY);
   }


   public boolean isAuxHit(float touchX, float touchY) {
       if (!this.enabled || this.auxBitmap == null) {
        return false;
       }
       return hitTestQuad(this.auxLeft, this.auxTop, this.auxRight, this.auxBottom, touchX, touchY);
   }

    /**
     * Rotation grows by the signed angle between the vectors from the pivot to the first and
     * second points, as atan2 of their cross and dot products. Scale becomes scaleBase times the
     * ratio of the second point's pivot distance to the first-touch distance: distances 100 and
     * 150 with scaleBase 1 give factor 0.5 and scale 1.5, floored at 0.3.
     */
    public void onPinch(float currPoint1X, float currPoint1Y, float currPoint2X, float currPoint2Y) {
        float prevVecX = currPoint1X - this.pivotX;
        float prevVecY = currPoint1Y - this.pivotY;
        float currVecX = currPoint2X - this.pivotX;
        float currVecY = currPoint2Y - this.pivotY;
        this.rotation += -((float) Math.atan2((currVecX * prevVecY) - (prevVecX * currVecY), (currVecX * prevVecX) + (currVecY * prevVecY)));
        // Only the call that finds firstTouchX at zero records the anchor; later calls measure
        // against it.
        if (this.firstTouchX == 0f) {
            this.firstTouchX = currPoint1X;
            this.firstTouchY = currPoint1Y;
        }

        float factor = (distance(this.pivotX, this.pivotY, currPoint2X, currPoint2Y) - distance(this.pivotX, this.pivotY, this.firstTouchX, this.firstTouchY)) / distance(this.pivotX, this.pivotY, this.firstTouchX, this.firstTouchY);
        this.scale = (factor * this.scaleBase) + this.scaleBase;
        this.scale = this.scale < 0.3f ? 0.3f : this.scale;

        setTransform(this.pivotX, this.pivotY, this.scale, this.scale, this.rotation);
        
    }
    
    public PinchWidget(){
    	this.initPaints();
    }

    /**
     * Draws nothing without a content bitmap. Otherwise it draws the border, the filtered bitmap,
     * the overlay and the auxiliary image under the rotation, then restores the canvas; the
     * restore pairs with the save inside applyCanvasTransform.
     */
    public void draw(Canvas canvas) {
        if (this.contentBitmap == null) {
            return;
        }
       
        this.applyCanvasTransform(canvas);
        int borderWidth = JsonUtils.dpToPx(WFApp.getInstance(), 1.2f);
        // Grown by one border width on each side; the stroke is twice that width and centered on
        // the edges, so its inner edge meets the bitmap bounds.
        Rect rect = new Rect((int)(this.left-borderWidth), (int)(this.top-borderWidth), (int)(this.right+borderWidth), (int)(this.bottom+borderWidth));        
        if (this.enabled) {
        	borderPaint.setColor(this.highlightColor);
        }
        else {
        	borderPaint.setColor(this.defaultBorderColor);
        }
        canvas.drawRect(rect, borderPaint);

        rect = new Rect(0, 0, this.contentBitmap.getWidth(), this.contentBitmap.getHeight());
        Rect roundedRect = new Rect((int)this.left, (int)this.top, (int)this.right, (int)this.bottom);
        canvas.drawBitmap(this.contentBitmap, rect, roundedRect, bitmapPaint);

        this.drawOverlay(canvas);
        this.drawBitmapAt(canvas, this.auxBitmap, this.auxPosition, 2);
        canvas.restore();

    }
    
    /**
     * Creates each paint only when absent, so repeated calls keep existing paints and their color
     * filter.
     */
    private void initPaints() {
    	if(borderPaint==null){
    		int borderWidth = JsonUtils.dpToPx(WFApp.getInstance(), 1.2f);
        	borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        	borderPaint.setAntiAlias(true);
        	borderPaint.setDither(true);
        	borderPaint.setFilterBitmap(true);
        	borderPaint.setStyle(Paint.Style.STROKE);
        	borderPaint.setStrokeWidth(borderWidth*2);
    	}
    	if(bitmapPaint==null){
    		bitmapPaint = new Paint();
    		bitmapPaint.setAntiAlias(true);
    	}
	}

	/**
	 * Flag value 3 turns on anti-aliasing and bitmap filtering for every paint drawn on this
	 * canvas. Saves the canvas state that draw restores, then replaces the canvas matrix with the
	 * transform.
	 */
	protected void applyCanvasTransform(Canvas newCavas) {
        newCavas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));

        float drawingAreaCenterX = (this.left + this.right) / 2f;
        float drawingAreaCenterY = (this.top + this.bottom) / 2f;
        newCavas.save();
        
    	transform.setTranslate(drawingAreaCenterX, drawingAreaCenterY);
        // Converts the stored radians to degrees and rotates about the pivot; the hit tests later
        // map points through this same matrix.
        transform.setRotate(this.rotation * 180f / 3.14159265358979f, this.pivotX, this.pivotY);
        
        newCavas.setMatrix(transform);
    }

    protected void drawOverlay(Canvas canvas) {
    	if(this.overlayVisible){
    		drawBitmapAt(canvas, this.overlayBitmap, this.overlayPosition, 1);
    	}
    }

    protected void drawAuxiliary(Canvas canvas) {
    	drawBitmapAt(canvas, this.auxBitmap, this.auxPosition, 2);
    }

    /**
     * Draws a small image centered on a corner of the bounds: pos 1 top-left, 2 bottom-left, 4
     * bottom-right, and any other value, such as the default 3, top-right. Its box is regionWidth
     * by regionHeight with integer halving, e.g. width 60 at right edge 840 spans 810 to 870. mark
     * 1 stores the box as the overlay hit region, any other mark as the auxiliary one. Nothing is
     * drawn or recorded while disabled.
     */
    private void drawBitmapAt(Canvas canvas, Bitmap bitmap, int pos, int mark) {
        if (this.enabled && bitmap != null) {
            float positionX = this.right;
            float positionY = this.top;
            switch (pos) {
            	case 4 :
            		positionY = this.bottom;
            		break;
            	case 2 :
            		positionX = this.left;
            		positionY = this.bottom;
            		break;
            	case 1 :
            		positionX = this.left;
            		break;
            }
            
            /** bitmap原始大小->overlay或auxiliary大小 **/
            float overlayLeft = positionX-this.regionWidth/2;
            float overlayTop = positionY-this.regionHeight/2;
            float overlayRight = positionX+this.regionWidth/2;
            float overlayBottom = positionY+this.regionHeight/2;
            
            if(mark==1){
            	/** 记录理论上可点击overlay的区域 **/
                this.overlayLeft = overlayLeft;
                this.overlayTop = overlayTop;
                this.overlayRight = overlayRight;
                this.overlayBottom = overlayBottom;
            }else{
            	/** 记录理论上可点击auxiliary的区域 **/
                this.auxLeft = overlayLeft;
                this.auxTop = overlayTop;
                this.auxRight = overlayRight;
                this.auxBottom = overlayBottom;
            }
            
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect((int)overlayLeft, (int)overlayTop, (int)overlayRight, (int)overlayBottom), null);

        }
    }

    public float getRotation() {
        return this.rotation;
    }

    public float getPivotX() {
        return this.pivotX;
    }

    public float getPivotY() {
        return this.pivotY;
    }

    public Bitmap getOverlayBitmap() {
        return  this.overlayBitmap;
    }

    public int getContrast() {
        return this.contrast;
    }

    public int getViewHeight() {
        return this.viewHeight;
    }

    public int getViewWidth() {
        return this.viewWidth;
    }

    public String getLabel() {
        return label;
    }

    public int getHue() {
        return this.hue;
    }

    public Bitmap getContentBitmap() {
        return this.contentBitmap;
    }

    public int getBrightness() {
        return this.brightness;
    }

	/**
	 * Only stored, parceled and returned by getLabel.
	 */
	String label;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes geometry and label only, in the order readFromParcel reads them back.
		dest.writeInt(this.viewWidth);
		dest.writeInt(this.viewHeight);
		dest.writeFloat(this.pivotX);		
		dest.writeFloat(this.pivotY);
		dest.writeFloat(this.rotation);
		dest.writeFloat(this.scale);
		dest.writeFloat(this.right);
		dest.writeFloat(this.bottom);
		dest.writeFloat(this.left);
		dest.writeFloat(this.top);
		dest.writeString(this.label);		
	}

    /**
     * Brightness adds brightness-127 to each RGB channel. Hue rotates all three color axes by
     * ((hue-127)/15.875)/127*180 degrees, so 254 gives 8/127*180, about 11.3 degrees. Saturation
     * uses saturation/127, where 0 is grayscale. Contrast scales RGB by (128+contrast)/256, e.g.
     * 128 gives 1.
     */
    private void updateColorFilter() {
    	int calBrightness = this.brightness-127;
		ColorMatrix brightnessMatrix = new ColorMatrix();
		float consArr[] =  new float[]{1, 0, 0, 0, calBrightness, 
										 0, 1, 0, 0, calBrightness, 
										 0, 0, 1, 0, calBrightness, 
										 0, 0, 0, 1, 0};
		brightnessMatrix.set(consArr);
		
		
		float finalHue = ((this.hue-127)/15.875f)/127*180;
		ColorMatrix hueMatrix = new ColorMatrix();
		ColorMatrix axisMatrix = new ColorMatrix();
		hueMatrix.setRotate(0, finalHue);
		axisMatrix.setRotate(1, finalHue);
		hueMatrix.postConcat(axisMatrix);
		axisMatrix.setRotate(2, finalHue);
		hueMatrix.postConcat(axisMatrix);
		
		
		float finalSaturation =  this.saturation/127f;
		ColorMatrix saturationMatrix = new ColorMatrix();
		saturationMatrix.setSaturation(finalSaturation);
		
		float finalContrast = (float)((128+this.contrast)/256.0);
		ColorMatrix contrastMatrix = new ColorMatrix();
		contrastMatrix.set(new float[] {finalContrast, 0, 0, 0, 0,
										0, finalContrast, 0, 0, 0,
										0, 0, finalContrast, 0, 0,
										0,             0, 0, 1, 0
		});
		
		ColorMatrix finalColorMatrix =  new ColorMatrix();
		// Each postConcat applies after the earlier ones, so a color is brightened, then
		// saturation-adjusted, hue-rotated and finally contrast-scaled.
		finalColorMatrix.postConcat(brightnessMatrix);
		finalColorMatrix.postConcat(saturationMatrix);
		finalColorMatrix.postConcat(hueMatrix);
		finalColorMatrix.postConcat(contrastMatrix);
		
		if(bitmapPaint!=null){
			bitmapPaint.setColorFilter(new ColorMatrixColorFilter(finalColorMatrix));
		}
 	}
    
    
    /**
     * Shared by applyCanvasTransform and the hit tests; before the first draw it is the identity,
     * so hits are tested against unrotated boxes.
     */
    Matrix transform = new Matrix();
    
    /**
     * Maps the box corners through the transform, then compares the summed areas of the four
     * triangles joining the touch to each edge with the box area; these agree only for a point
     * inside or on the box. The tolerance is 2 square pixels: for a 100x100 box, a touch inside
     * sums to 10000, while one outside sums to more.
     */
    private boolean hitTestQuad(float quadLeft, float quadTop, float quadRight, float quadBottom, float touchX, float touchY) {
    	
    	float[] originalPoint = new float[]{touchX, touchY};
    	float[] quadLeftTop = new float[]{quadLeft, quadTop};
    	transform.mapPoints(quadLeftTop);
    	float[] quadRightTop = new float[]{quadRight, quadTop};
    	transform.mapPoints(quadRightTop);
    	float[] rightBottom = new float[]{quadRight, quadBottom};
    	transform.mapPoints(rightBottom);
    	float[] leftBottom = new float[]{quadLeft, quadBottom};
    	transform.mapPoints(leftBottom);

    	double totalArea = 0;
    	totalArea += triangleArea(quadLeftTop, quadRightTop, originalPoint);
    	totalArea += triangleArea(quadRightTop, rightBottom, originalPoint);
    	totalArea += triangleArea(rightBottom, leftBottom, originalPoint);
    	totalArea += triangleArea(leftBottom, quadLeftTop, originalPoint);

    	double quadArea = triangleArea(quadLeftTop, quadRightTop, rightBottom);
    	quadArea += triangleArea(rightBottom, leftBottom, quadLeftTop);
    	
    	Log.logDebug(getClass(), totalArea+","+quadArea);
    	if (Math.abs(totalArea - quadArea )<2) {
    		return true;
    	}
    	return false;
    }

	private float distance(float px, float py, float ex, float ey) {
		float dx = ex - px;
		float dy = ey - py;
		return (float) Math.sqrt((dx * dx) + (dy * dy));
	}
	
	/**
	 * Rebuilds a widget through the parcel constructor.
	 */
	public static final Parcelable.Creator<PinchWidget> CREATOR = new Parcelable.Creator<PinchWidget>() {

		@Override
		public PinchWidget createFromParcel(Parcel source) {
			return new PinchWidget(source);
		}

		@Override
		public PinchWidget[] newArray(int size) {
			return new PinchWidget[size];
		}
	};

    
    /**
     * Bypasses the no-argument constructor, so readFromParcel creates the paints itself.
     */
    public PinchWidget(Parcel parcel){
    	this.readFromParcel(parcel);
    }
}

/*
 * Extends ImageView so a bitmap can be panned with one finger, pinch-zoomed with two, and switched
 * by double tap between its fit size and scale 1. The first touch or zoom call switches the view
 * to matrix scaling. From then on, the touch handler and setZoom both edit the shared matrix field
 * and apply it with setImageMatrix. Touches go through a small mode machine (PRE_DRAG, DRAG, ZOOM,
 * NONE). A single tap that lands on the bitmap is passed to the listener given to
 * setOnTouchListener, with its location in bitmap pixels.
 */
package com.norromex.picbeauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class MoveableImageView extends ImageView {
    /**
     * When false, finger movement neither pans nor zooms, but taps and double taps still work
     * because mode stays PRE_DRAG.
     */
    public boolean mTouchable = true;
    Matrix matrix = new Matrix();
    /**
     * Copy of matrix taken when a finger goes down; drag and pinch steps rebuild from it, so
     * changes do not pile up across move events.
     */
    Matrix savedMatrix = new Matrix();
    
    /**
     * Current gesture: PRE_DRAG after the first finger goes down, DRAG once it moves more than 10
     * pixels, ZOOM when a second finger lands more than 10 pixels away, NONE after a finger lifts.
     */
    int mode = NONE;
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int PRE_DRAG = 3;
    
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    
    int mBmpWidth = 0;
    int mBmpHeight = 0;
    /**
     * Time of the last single tap; a tap within 500 ms of it counts as a double tap, and it is
     * then reset to 0 so a third tap starts a new pair.
     */
    long mDoubleTapStartTime  = 0;
    /**
     * Set once checkScaleType has switched to matrix scaling and built the fit matrix.
     */
    boolean mFirstTouchDone = false;
    OnTouchListener mTouchListener = null;
    
    /**
     * Stores the listener instead of installing it, because init installs the view's own listener
     * on super; the stored one only receives single taps on the bitmap.
     */
    public void setOnTouchListener(OnTouchListener touchListener) {
        mTouchListener = touchListener;
    }
    
    public MoveableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public MoveableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public MoveableImageView(Context context) {
        super(context);
        init();
    }
    
    /**
     * Records the bitmap size for the fit and bounds maths; bmp must not be null, since its size
     * is read straight after.
     */
    public void setImageBitmap(Bitmap bmp) {
        super.setImageBitmap(bmp);
        mBmpWidth = bmp.getWidth();
        mBmpHeight = bmp.getHeight();
    }
    
    enum ZoomType {
        ZOOM_FIT,
        ZOOM_VALUE,
        ZOOM_VALUE_KEEY_CENTER
    }
    
    
    /**
     * Animates the image matrix over 400 ms to a target scale and translation. ZOOM_FIT ignores
     * value, x and y; the two value types move the bitmap point under (x, y), or under the view
     * centre, to the view centre at scale value. Example for ZOOM_FIT: view 400x800 and bitmap
     * 800x800 give xScale 0.5 and yScale 1, so scale 0.5, toPx 0 and toPy (800 - 400) / 2 = 200.
     */
    public void setZoom(final ZoomType type, float value, int x, int y) {
        checkScaleType();
        matrix.set(getImageMatrix());
        float [] f = new float[9];
        matrix.getValues(f);
        
        final float origScale = f[Matrix.MSCALE_X];
        final float origPx = f[Matrix.MTRANS_X];
        final float origPy = f[Matrix.MTRANS_Y];
        float toScale = origScale;
        float toPx = origPx;
        float toPy = origPy;
        
        switch (type) {
        case ZOOM_VALUE:
            break;
        case ZOOM_VALUE_KEEY_CENTER:
            x = getWidth() / 2;
            y = getHeight() /2;
            break;
        case ZOOM_FIT:
            float xScale = (float)getWidth() / (float)mBmpWidth;
            float yScale = (float)getHeight() / (float)mBmpHeight;
            float fitScale = yScale;
            if (xScale < yScale) {
                fitScale = xScale;
                toPy = (getHeight() - ((float)mBmpHeight * fitScale))/2F;
                toPx = 0;
            } 
            else {
                toPx = (getWidth() - ((float)mBmpWidth * fitScale))/2F;
                toPy = 0;          
            }
            toScale = fitScale;
            break;
        default:
            return;
        }
        
        if (type != ZoomType.ZOOM_FIT) {
            // Maps the view point back to bitmap pixels through the inverse matrix. Example: scale
            // 0.5 with translation (0, 100) maps point (200, 300) to bitmap (400, 400); with value
            // 1 in a 400x800 view, toPx = 200 - 400 = -200 and toPy = 400 - 400 = 0.
            float [] p = {x, y};
            Matrix inv = new Matrix(matrix);
            inv.invert(inv);
            inv.mapPoints(p);
            toPx = (int)(getWidth()/2 - p[0] * value);
            toPy = (int)(getHeight()/2 - p[1] * value);
            toScale = value;
         }
        
        final float targetScale = toScale;
        final float targetPx = toPx;
        final float targetPy = toPy;
        
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        final long startTime = System.currentTimeMillis();
        
        post(new Runnable() {
        
        @Override
        public void run() {
            // Progress is elapsed time over 400 ms, clamped to 1 so the last frame lands exactly
            // on the target.
            float t = (System.currentTimeMillis() - startTime) / 400f;
            if (t > 1.0f) {
                t = 1.0f;
            }
            float interpolatedRatio = interpolator.getInterpolation(t); 
            
            float tempScale = origScale + (targetScale-origScale) * interpolatedRatio;
            float tempX = origPx + (targetPx-origPx) * interpolatedRatio;
            float tempY = origPy + (targetPy-origPy) * interpolatedRatio;
            // The matrix is rebuilt from scale and translation alone, so any other matrix terms
            // are dropped on each frame.
            matrix.reset();
            matrix.postScale(tempScale, tempScale);
            matrix.postTranslate(tempX, tempY);
            setImageMatrix(matrix);
            
            // Reposts itself for the next frame until the 400 ms have passed.
            if (t < 1f) {
                post(this);
            }
        }

        });
        
    }
    
    /**
     * Runs once: switches to MATRIX scaling and fills matrix with the same fit-and-centre layout
     * that ZOOM_FIT targets, so the first gesture starts from it.
     */
    void checkScaleType() {
        if (mFirstTouchDone == false)
        {
            setScaleType(ScaleType.MATRIX);
            float xScale = (float)getWidth() / (float)mBmpWidth;
            float yScale = (float)getHeight() / (float)mBmpHeight;
            float fitScale = yScale;
            float toPx = 0, toPy = 0;
            if (xScale < yScale) {
                fitScale = xScale;
                toPy = (getHeight() - ((float)mBmpHeight * fitScale))/2F;
                toPx = 0;
            } else {
                toPx = (getWidth() - ((float)mBmpWidth * fitScale))/2F;
                toPy = 0;
            }
            matrix.setScale(fitScale, fitScale, 0, 0);
            matrix.postTranslate(toPx, toPy);
            mFirstTouchDone = true;              
        }
    }

    /** Show an event in the LogCat view, for debugging */
    static final String TAG = "MoveableImageView";
    
    void init() {
        setScaleType(ScaleType.FIT_CENTER);  
           
        // Installed on super, so the public setOnTouchListener override cannot replace it.
        super.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView view = (ImageView) v;
                checkScaleType();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Snapshot of the matrix and touch point; a later drag is measured against
                    // these.
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    Log.d(TAG, "mode=PRE_DRAG");
                    mode = PRE_DRAG;
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    Log.d(TAG, "oldDist=" + oldDist);
                    // Pinches that start with the fingers 10 pixels apart or less are ignored,
                    // which also keeps the later division by oldDist away from zero.
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        mode = ZOOM;
                        Log.d(TAG, "mode=ZOOM");
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // Only a touch that never left PRE_DRAG counts as a tap.
                    boolean isTap = false;
                    if (mode == PRE_DRAG)
                    {
                        isTap = true;
                    }
                    
                    long time = System.currentTimeMillis();
                    if (isTap && ((time - mDoubleTapStartTime) < 500)) {
                        HashMap<String, String> info = new HashMap<String, String>();
                        info.put("event", "zoom_double_tap");
                        MobclickAgent.onEvent(getContext(), "moveable_imageview", info);

                        matrix.set(getImageMatrix());
                        float [] f = new float[9];
                        matrix.getValues(f);
                        // A scale of exactly 1 switches to fit size; any other scale zooms to 1
                        // and centres the tapped bitmap point.
                        if (f[Matrix.MSCALE_X] == 1f)
                        {
                            setZoom(ZoomType.ZOOM_FIT, 0f, 0, 0);
                        }
                        else
                        {
                            setZoom(ZoomType.ZOOM_VALUE, 1.0f, (int)(event.getX(0)), (int)(event.getY(0)));
                        }
                        mDoubleTapStartTime = 0;
                    }
                    else if (isTap) {
                        mDoubleTapStartTime = System.currentTimeMillis();
                        
                        if (mTouchListener != null) {
                            // Converts the tap to bitmap pixels and forwards a copy of the event
                            // only if it falls inside the bitmap; the copy is recycled after the
                            // listener returns.
                            float [] p = {event.getX(0), event.getY(0)};
                            Matrix inv = new Matrix(getImageMatrix());
                            inv.invert(inv);
                            inv.mapPoints(p);
                            
                            int x = (int)(p[0]);
                            int y = (int)(p[1]);
                            if ((x >= 0) && (y >= 0) && (x < mBmpWidth) && (y < mBmpHeight)) {
                                MotionEvent tapEvent = MotionEvent.obtain(event);
                                tapEvent.setLocation(x, y);
                                
                                mTouchListener.onTouch(MoveableImageView.this, tapEvent);
                                tapEvent.recycle();
                            }
                        }
                    }
                    break;
                // Falls through to NONE, so lifting one finger ends a pinch and the remaining
                // finger does nothing until a new touch.
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mTouchable)
                    {
                        return true;
                    }
                    
                    if (mode == PRE_DRAG) {
                        int dx = (int)(event.getX() - start.x);
                        int dy = (int)(event.getY() - start.y);
                        // Squared distance, so the 10 pixel threshold is checked as 100 without a
                        // square root.
                        int dist = dx*dx + dy*dy;
                        if (dist > 100)
                        {
                            mode = DRAG;
                        }
                    }
                    else if (mode == DRAG) {
                        // The offset from the start point is applied to the saved matrix, so the
                        // image follows the finger without drift.
                        matrix.set(savedMatrix);
                        matrix.postTranslate(event.getX() - start.x, event.getY()
                                - start.y);
                    } else if (mode == ZOOM) {
                        float newDist = spacing(event);
                        Log.d(TAG, "newDist=" + newDist);
                        if (newDist > 10f) {
                            matrix.set(savedMatrix);
                            // Ratio to the starting spacing, applied about the starting midpoint;
                            // for example, spacing going from 100 to 150 pixels gives scale 1.5.
                            float scale = newDist / oldDist;
                            matrix.postScale(scale, scale, mid.x, mid.y);
                        }
                    }
                    
                    view.setImageMatrix(matrix);
                    return true;
                default:
                    return true;
                }
                // Reached only from ACTION_UP and ACTION_POINTER_UP; every other case returns
                // earlier.
                mode = NONE;
                Log.d(TAG, "mode=NONE");
                return true;
            }
        });
    }

    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
        // Needs at least two pointers in the event; the touch handler compares the result with a
        // 10 pixel threshold.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /** Calculate the mid point of the first two fingers */
    private void midPoint(PointF point, MotionEvent event) {
        // Writes into the given PointF and also needs at least two pointers.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

}

package com.selneria.jetaudio.ui_component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.selneria.jetaudio.R;

import unnamed.KnobEventListener;

/**
 * Rotary knob drawn by rotating its image around (centerOffset, centerOffset). movingMode 1
 * follows the absolute finger angle, 2 turns in whole clicks, and any other value turns relative
 * to the finger.
 */
public class JRotateImageButton extends ImageView {
	
	private KnobEventListener eventNotifier;
	private Matrix rotationMatrix;
	private Handler handler;
	private SmoothRotator rotator;
	
	private boolean touchEnabled = true;
	
	private int movingMode = 0;
	private int centerOffset = 0;
	private int pos = 0;
	private int touchStartPos = -1;
	private int maxPos = 100;
	/**
	 * Half of maxPos. In mode 1, position jumps larger than this are animated instead of applied
	 * at once.
	 */
	private int halfRange = 50;
	private int clickPos = 0;
	private int clickBase = -1;
	private int numClicks = 12;
	private int drawnAngle = 0;
	private int lastAngle = -1;
	private int normalImageRes;
	private int pressedImageRes;
	private int maxAngle = 270;
	private int zeroAngle = 135;
	/**
	 * The angle the animation turns toward; -1 means there is no animation target.
	 */
	private int targetAngle = -1;
    
    public JRotateImageButton(Context context) {
        super(context);
        this.rotationMatrix = new Matrix();
        this.handler = new Handler();
        loadAttributes(context, null);
    }

    public JRotateImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.rotationMatrix = new Matrix();
        this.handler = new Handler();
        loadAttributes(context, attrs);
    }

    /**
     * Notify the motor position has changed.
     * @param position New motor position.
     * @param fromUser True if the change is caused by user interaction.
     */
    private void notifyPositionChanged(int position, boolean fromUser) {
    	if (eventNotifier != null)
    		eventNotifier.onPositionChanged(position, fromUser);
    }

    /**
     * Initialize the button with xml attributes.
     * 
     * @param context Context.
     * @param attrs Attributes from xml file.
     */
    private void loadAttributes(Context context, AttributeSet attrs) {
		final String namespace = "http://schemas.android.com/apk/res-auto";
    	
		if (attrs != null) {
	    	this.maxPos = attrs.getAttributeIntValue(namespace, "max_pos", 100);
	    	this.numClicks = attrs.getAttributeIntValue(namespace, "num_clicks", 12);
	    	this.maxAngle = attrs.getAttributeIntValue(namespace, "max_angle", 270);
	    	this.movingMode = attrs.getAttributeIntValue(namespace, "moving_mode", 0);
	    	this.zeroAngle = attrs.getAttributeIntValue(namespace, "zero_angle", 135);
	    	this.normalImageRes = attrs.getAttributeResourceValue(namespace, "normal_image", R.drawable.knob);
	    	this.pressedImageRes = attrs.getAttributeResourceValue(namespace, "pressed_image", R.drawable.knob_modify);
		} else {			
	    	this.maxPos = 100;
	    	this.numClicks = 12;
	    	this.maxAngle = 270;
	    	this.movingMode = 0;
	    	this.zeroAngle = 135;
	    	this.normalImageRes = R.drawable.knob;
	    	this.pressedImageRes = R.drawable.knob_modify;
		}
		this.halfRange = this.maxPos / 2;
		setImageResource(normalImageRes);
		Resources r = context.getResources();
		Drawable knob = r.getDrawable(normalImageRes);
		// Used for both pivot coordinates and as the touch center, so the image is treated as
		// square with its center at half its intrinsic width.
		this.centerOffset = knob.getIntrinsicWidth() / 2;
		// MATRIX scale type is required for setImageMatrix in applyRotation to take effect.
		setScaleType(ScaleType.MATRIX);
		this.rotator = new SmoothRotator();
    }
	
    /**
     * Notify touch state changed.
     * 
     * @param touching True for touch event.
     */
	private void notifyTouchState(boolean touching) {
    	if (eventNotifier != null)
    		eventNotifier.onTouchStateChanged(touching);
	}
	
	/**
	 * Update normal image resource.
	 * 
	 * @param resID Resource ID.
	 */
    public void set_drwNormalImage(int resID) {
    	normalImageRes = resID;
    	setImageResource(normalImageRes);
    }
    
    /**
     * Update pressed image resource.
     * 
     * @param resID Resource ID.
     */
    public void set_drwPressedImage(int resID) {
    	pressedImageRes = resID;
    }
    
    /**
     * Set maximum rotation angle. Values outside the range 1 to 359 are ignored.
     * 
     * @param maxAngle   Maximum rotation angle.
     */
    public void setMaxAngle(int maxAngle) {
    	// Excluding 0 keeps angleToPos from dividing by zero.
    	if (maxAngle <= 0 || maxAngle >= 360)
    		return;
    	this.maxAngle = maxAngle;
    }

    /**
     * Set maximum motor position.
     * 
     * @param maxRange		Maximum motor position.
     */
    public void setMaxRange(int maxRange) {
    	this.maxPos = maxRange;
    	this.halfRange = maxPos / 2;
    }

    /**
     * Set number of clicks if JRotateImageButton is working as a rotary selector.
     * 
     * @param numClicks		Number of ticks.
     */
    public void setNumClicks(int numClicks) {
    	// Must not be zero because it is a divisor in both click conversions.
    	this.numClicks = numClicks;
    }
    
    public void setEventNotifier(KnobEventListener listener) {
    	this.eventNotifier = listener;    	
    }
    
    /**
     * Translate rotation to motor position.
     * 
     * @param angle		Rotation
     * @return			Motor position
     */
    private int angleToPos(int angle) {
    	// Integer division truncates: with maxPos 100 and maxAngle 270, angle 135 gives 50 and
    	// angle 89 gives 32.
    	int pos = angle * maxPos / maxAngle;
    	pos = Math.min(maxPos, Math.max(pos, 0));
    	return pos;
    }
    
    private int angleToPosUnclamped(int angle) {
    	return angle * maxPos / maxAngle;
    }
    
    /**
     * Convert motor position to rotation.
     * 
     * @param pos	Motor position
     * @return		Rotation
     */
    private int posToAngle(int pos) {
    	// Inverse of angleToPos but lossy: position 33 gives angle 89, which maps back to 32.
    	// maxPos must not be zero.
    	int angle = pos * maxAngle / maxPos;
    	angle = Math.min(maxAngle, Math.max(angle, 0));
    	return angle;
    }
    
    private int posToAngleUnclamped(int pos) {
    	return pos * maxAngle / maxPos;
    }
    
    /**
     * Truncates toward zero: with 12 clicks, 45 degrees is 1 click and -45 is -1.
     */
    private int degreesToClicks(int angle) {
    	return angle * numClicks / 360;
    }

    private int clicksToDegrees(int clicks) {
    	return clicks * 360 / numClicks;
    }
    
    /**
     * Compute touch position to rotation.
     * 
     * @param x		MotionEvent.getX()
     * @param y		MotionEvent.getY()
     * @param cx	x position of center point.
     * @param cy	y position of center point.
     * 
     * @return		Rotation.
     */
    private int touchAngle(int x, int y, int cx, int cy) {
    	int dx = x - cx;
    	// Screen y grows downward, so dy is flipped. atan2(dx, dy) then measures clockwise from
    	// straight up, so a touch directly right of center gives 90.
    	int dy = cy - y;
    	int angle;
    	
    	if (dx == 0) {
    		if (dy >= 0)
    			angle = 0;
    		else
    			angle = -180;
    	}
    	else
    		angle = (int)(
				(float) Math.atan2(dx, dy) * 180f / 3.141592f + 0.5f);
    	
    	// Shifting by zeroAngle makes the direction -zeroAngle read as 0. With 135 and maxAngle
    	// 270, down-left is 0 and down-right is 270, and touches in the gap clamp to an end.
    	angle += zeroAngle;
    	angle = Math.min(maxAngle, Math.max(angle, 0));
    	
    	return angle;
    }

    /**
     * Compute touch position to rotation without angle check.
     * 
     * @param x		MotionEvent.getX()
     * @param y		MotionEvent.getY()
     * @param cx	x position of center point.
     * @param cy	y position of center point.
     * 
     * @return		Rotation.
     */
    private int rawTouchAngle(int x, int y, int cx, int cy) {
    	int dx = x - cx;
    	int dy = cy - y;
    	int angle;
    	
    	if (dx == 0) {
    		if (dy >= 0)
    			angle = 0;
    		else
    			angle = -180;
    	}
    	else
    		angle = (int)(
				(float) Math.atan2(dx, dy) * 180f / 3.141592f + 0.5f);
    	
    	// Range is -180 to 180. Callers use only differences and unwrap them across the seam.
    	return angle;
    }
    
    private void applyRotation(int angle) {
        computeRotationMatrix(centerOffset, angle, rotationMatrix);
    	setImageMatrix(rotationMatrix);
    }
    
    /**
     * Compute transform matrix for rotation.
     * 
     * @param offset	Rotation pivot offset.
     * @param angle		Rotation.
     * @param m			Output transform matrix.
     */
    private void computeRotationMatrix(float offset, float angle, Matrix m) {
		m.reset();
		m.postRotate(angle, offset, offset);    	
    }

    /**
     * Gradually rotate the image toward the target angle.
     */
    class SmoothRotator implements Runnable {
    	private SmoothRotator() {}

    	@Override
    	public void run() {
    		// Stop rotating if the target is out of range.
    		if (targetAngle < 0 || targetAngle > maxAngle) {
    			return;
    		}
    		
    		// Stop rotating if the target has been reached.
    		if (drawnAngle == targetAngle) {
    			return;
    		}

    		// Find the next rotation.
    		int ang = drawnAngle;
    		// Each run moves at most 30 degrees and reposts with no delay, so a sweep from 0 to
    		// 270 takes nine runs, each reported as not from the user.
    		if (ang < targetAngle) {
    			ang = Math.min(ang + 30, targetAngle);
    		} else if (ang > targetAngle) {
    			ang = Math.max(ang - 30, targetAngle);
    		}
    		drawnAngle = ang;
    		pos = angleToPos(drawnAngle);
    		
    		// Execute the rotation and notify listeners.
    		applyRotation(drawnAngle);
    		notifyPositionChanged(pos, false);
    		
    		// Schedule the next step.
    		handler.post(this);
    	}
    }
    
    /**
     * Rotate JRotateImageButton in whole clicks following the finger's relative movement.
     */
    void moveWithTouch(int action, int angle) {
   		// lastAngle and clickBase are set on ACTION_DOWN. Wrapping keeps the delta within ±180, so
   		// crossing the seam counts as a small turn: going from 170 to -170 gives +20.
   		int deltaAngle = angle - lastAngle;
   		while (Math.abs(deltaAngle) > 180)
   			if (deltaAngle > 0)
   				deltaAngle -= 360;
   			else
   				deltaAngle += 360;

   		int moving = degreesToClicks(deltaAngle);
   		int newClick = clickBase + moving;
   		moving = newClick - clickBase;
   		if (moving != 0) {
   			int dAngle = clicksToDegrees(moving);
   			clickPos = newClick;
   			pos = clickPos;
   	    	if (maxPos > 0)
   	    		pos = Math.min(Math.max(pos, 0), maxPos);
   	    	// clickPos is unbounded and may be negative, so the drawn angle uses clickPos modulo
   	    	// numClicks. pos is clamped only when maxPos is positive.
   	    	applyRotation(clicksToDegrees(clickPos % numClicks));
   	    	notifyPositionChanged(pos, true);
   	    	notifyClickChanged(moving);

   	    	// Advances only by whole clicks so the leftover turn carries over: a 45-degree drag
   	    	// with 12 clicks moves one click and leaves 15 degrees pending.
   	    	lastAngle += dAngle;
   	    	clickBase = newClick;
   		}
    }
    
    /**
     * Rotate JRotateImageButton to the absolute touch angle; large jumps are animated.
     */
    private void updateFromTouch(int action, int angle) {
    	int newPos = angleToPos(angle);
		int newAngle = posToAngle(newPos);
   		if (newPos != pos)
   			if (Math.abs(newPos - pos) <= halfRange) {
   				// A small change is applied at once, and any running animation is cancelled so it
   				// does not overwrite it.
   				handler.removeCallbacks(rotator);
   	    		applyRotation(newAngle);
   				drawnAngle = newAngle;
   				pos = newPos;
    			if (action == MotionEvent.ACTION_DOWN)
    				notifyPositionChanged(pos, false);
    			else if (action == MotionEvent.ACTION_MOVE)
    				notifyPositionChanged(pos, true);
   	    	} else {
   	    		// Large jumps during a drag, such as the finger crossing the gap between the ends,
   	    		// are ignored. Only a press animates toward them.
   	    		if (action == MotionEvent.ACTION_MOVE)
   	    			return;
   	    		targetAngle = newAngle;
   	    		handler.post(rotator);
   	    	}  	
    }

    /**
     * Rotate JRotateImageButton with finger triggering by computing relative distances separately.
     * This method is used when the moving mode is neither 1 nor 2.
     * 
     * @param action	Touch action.
     * @param angle		Rotation.
     */
    private void rotateWithTouch(int action, int angle) {
		int deltaAngle = angle - lastAngle;
		while (Math.abs(deltaAngle) > 180)
			if (deltaAngle > 0)
				deltaAngle -= 360;
			else
				deltaAngle += 360;
    	// touchStartPos is updated after every applied move, so it holds the last position rather
    	// than the press position.
    	int newPos = angleToPosUnclamped(deltaAngle) + touchStartPos;
    	newPos = Math.min(Math.max(newPos, 0), maxPos);
    	int moving = newPos - touchStartPos;
    	if (moving != 0) {
    		int dAngle = posToAngleUnclamped(moving);
    		pos = newPos;
       		applyRotation(posToAngle(pos));
    		notifyPositionChanged(pos, true);
    		// Advances by the angle of the applied change, not the finger's, so remainders carry:
    		// with maxPos 100 and maxAngle 270, 5 degrees moves 1 step, advances 2 degrees and
    		// keeps 3.
    		lastAngle += dAngle;
    		touchStartPos = newPos;
    	} else if ((newPos == 0 && deltaAngle < 0) || (newPos >= maxPos && deltaAngle > 0)) {
    		lastAngle = angle;
    	}    	
    }

    /**
     * Handle a touch event. ACTION_DOWN, ACTION_MOVE and ACTION_UP are supported.
     * 
     * @param event Touch event.
     */
    public boolean onTouchEvent(MotionEvent event) {
    	// Events are still consumed while touch is disabled, so they do not reach other views.
    	if (touchEnabled == false)
    		return true;
    	
    	// Sent for every event, including ACTION_UP, which then also sends false.
    	notifyTouchState(true);
    	int action = event.getAction();
   		int x = (int) event.getX();
   		int y = (int) event.getY();
   		int angle;
		if (movingMode == 1)
			angle = touchAngle(x, y, centerOffset, centerOffset);
		else
    		angle = rawTouchAngle(x, y, centerOffset, centerOffset);
    	switch (action) {
    		case MotionEvent.ACTION_DOWN:
    			setImageResource(pressedImageRes);
    			if (movingMode == 1) {
    				updateFromTouch(action, angle);
    				return true;
    			}
    			else if (movingMode == 2) {
   					lastAngle = angle;
   					touchStartPos = pos;
   					clickBase = clickPos;
    				return true;
    			} else {
   					lastAngle = angle;
   					touchStartPos = pos;
   					return true;
    			}
    		case MotionEvent.ACTION_MOVE:
    			if (movingMode == 1) {
    				updateFromTouch(action, angle);
    				return true;
    			}
    			else if (movingMode == 2) {
    				moveWithTouch(action, angle);
    				return true;
    			} else {
    				rotateWithTouch(action, angle);
    				return true;
    			}
    		case MotionEvent.ACTION_UP:
    			// Mode 1 has already reported each move. The other modes send a final non-user
    			// notification on release.
    			if (movingMode != 1)
    				notifyPositionChanged(pos, false);
    			setImageResource(normalImageRes);
      			notifyTouchState(false);
    			return true;
    	}
    	
    	return true;
    }

    public int getPos() {
    	return pos;
    }

    public void moveByClicks(int clicks) {
    	setClick(clickPos + clicks);
    }
    
    /**
     * Neither this nor setPos notifies the listener.
     */
    public void setClick(int newClick) {
    	if (newClick != clickPos) {
	    	int angle = clicksToDegrees(newClick % numClicks);
			clickPos = newClick;
			pos = clickPos;
	    	if (maxPos > 0)
	    		pos = Math.min(Math.max(pos, 0), maxPos);
			applyRotation(angle);
    	}
    }
    
    public void setMovingMode(int mode) {
    	movingMode = mode;
    }
    
    public void setPos(int pos) {
    	if (pos != this.pos) {
    		// The drawn angle is clamped but the stored position is not.
    		int angle = posToAngle(pos);
    		applyRotation(angle);
    		drawnAngle = angle;
    		this.pos = pos;
    	}
    }

	private void notifyClickChanged(int dir) {
		if (eventNotifier != null) {
			eventNotifier.onClicksChanged(dir);
		}
	}
    
    public void setZeroAngle(int angle) {
    	zeroAngle = angle;
    }
    
    public void setTouchEnabled(boolean enabled) {
    	touchEnabled = enabled;
    }
}

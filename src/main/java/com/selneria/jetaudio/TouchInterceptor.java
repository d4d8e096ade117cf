package com.selneria.jetaudio;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import unnamed.ResourceUtils;
import unnamed.AppLog;

/**
 * ListView that lets items be reordered by dragging them from an edge handle
 * and removed by swiping or flinging them sideways.
 */
public class TouchInterceptor extends ListView {
	private int removeMode;
	private boolean listScrolling;
	private boolean swipeRemoving;
	private final Rect tempRect;
	private final int touchSlop;
	private int itemHeight;
	private int expandedItemHeight;
	private int halfItemHeight;
	private int touchOffsetX;
	private int touchOffsetY;
	private int dragPosition;
	private int sourcePosition;
	private int edgeWidth;
	private int dragSide = 0;
	private int lowerBound;
	private int upperBound;
	private int listHeight;
	private int rawOffsetX;
	private int rawOffsetY;
	private int offsetForLandscapeMode;
	
	private boolean autoScrolling = false;
	private int savedFirstPosition;
	private int savedChildTop;
	private int downX;
	private int downY;
	private boolean verticalMove;
	private boolean reordering;
	private boolean bottomItemPadded = false;
	private int autoScrollDy = 0;
	private int autoScrollDelay = 0;
	
	final private static int initialScrollDelay = 500;
	final private static int minScrollDelay = 30;
	final private static int maxScrollDelay = 300;
	final private static int scrollStartMessage = 1;
	final private static int scrollStopMessage = 2;
	/**
	 * A start message scrolls once and reposts itself after the returned delay. A return of 0 ends
	 * the chain; a stop message cancels any pending start.
	 */
	private final Handler scrollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case scrollStartMessage:
				scheduleAutoScroll(autoScroll());
				break;
			case scrollStopMessage:
				scheduleAutoScroll(-1);
				break;
			}
		}
	};
	
	private ImageView dragView;
	private WindowManager windowManager;
	private WindowManager.LayoutParams dragLayoutParams;
	private DragListener dragListener;
	private DropListener dropListener;
	private RemoveListener removeListener;
	private Drawable trashcan;
	private GestureDetector gestureDetector;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
		removeMode = -1;
		tempRect = new Rect();
		listScrolling = false;
		context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		removeMode = 1;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		itemHeight = getResources().getDimensionPixelSize(R.dimen.track_height);
		halfItemHeight = itemHeight / 2;
		expandedItemHeight = itemHeight * 2;
		edgeWidth = getResources().getDimensionPixelSize(
				R.dimen.remove_player_drag_edge);
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			edgeWidth += getResources().getDimensionPixelSize(R.dimen.cover_size);
		}
		setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int state) {
				AppLog.log("TouchInterceptor: onScrollStateChanged: " + state);
				if (state == SCROLL_STATE_IDLE) {
					listScrolling = false;
				} else {
					listScrolling = true;
				}
			}

		});

	}

	/**
	 * Return the position to which an item being dragged should be moved, given 
	 * the current configurations. The actual moving takes place in {@link TouchInterceptor#adjustChildHeights()}
	 * @param y
	 * @return the position to move to
	 */
	private int getDropPosition(int y) {
		// Probe half an item above the dragged image's top. E.g. itemHeight 100, touchOffsetY 30,
		// y 250: probe at 250 - 30 - 50 = 170.
		y = y - touchOffsetY - halfItemHeight;
		int position = findPositionAt(0, y);
		// A hit at or above the source counts as the slot after it. With the source at 0 and the
		// probe above the list, there is no bump, so the result stays 0.
		if (position >= 0 && position <= sourcePosition
				&& (y >= 0 || sourcePosition > 0)) {
			position++;
		}
		// Above the top with no row found clamps to the first slot.
		if (position < 0 && y < 0)
			position = 0;
		return position;
	}

	/**
	 * If y is above the top, return the position before the child found one
	 * item height lower, or -1 if there is none.
	 * Otherwise, only return positions with a visible child.
	 */
	private int findPositionAt(int x, int y) {
		// Above the list: probe one item lower and step back a position. Finding position 0 there
		// yields -1.
		if (y < 0) {
			int position = findPositionAt(x, y + itemHeight);
			if (position > 0)
				position--;
			else
				position = -1;
			return position;
		}
		Rect rect = tempRect;
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child == null) {
				continue;
			}
			child.getHitRect(rect);
			if (rect.contains(x, y)) {
				// Child index plus first visible position gives the adapter position.
				return getFirstVisiblePosition() + i;
			}
		}
		return -1;
	}

	private void adjustChildHeights() {
		// Moving down, the source row still sits above the target, so the target child is one
		// further.
		int dragChild = dragPosition - getFirstVisiblePosition();
		if (dragPosition > sourcePosition) {
			dragChild++;
		}

		int headerCount = getHeaderViewsCount();
		View sourceView = getChildAt(sourcePosition - getFirstVisiblePosition());
		for (int i = 0; true; i++) {
			View c = getChildAt(i);

			// Past the last child. When dropping at or after the last item, there is no row below
			// to expand, so the last visible row is doubled with its info aligned to the top.
			// bottomItemPadded records that for stopDrag.
			if (c == null) {
				if (dragPosition >= getCount() - 1) {
					AppLog.log("Drag: last item");
					c = getChildAt(getLastVisiblePosition()
							- getFirstVisiblePosition());
					if (c != null) {
						ViewGroup.LayoutParams params = c.getLayoutParams();
						params.height = expandedItemHeight;
						c.setLayoutParams(params);
						View info = c.findViewById(R.id.info);
						if (info != null) {
							((LinearLayout) info).setGravity(Gravity.TOP);
						}
						bottomItemPadded = true;
					}
				}
				break;
			}
			int height = itemHeight;
			int visibility = View.VISIBLE;
			if (dragPosition < headerCount && i == headerCount) {
				// drag position is among the headers
				if (c.equals(sourceView)) {
					visibility = View.INVISIBLE;
				} else {
					height = expandedItemHeight;
				}
			} else if (c.equals(sourceView)) {
				// the source view is hidden or collapsed during drag & drop
				if (dragPosition != sourcePosition
						&& getPositionForView(c) != getCount() - 1) {
					height = 1;
				} else {
					visibility = View.INVISIBLE;
				}
			} else if (i == dragChild && dragPosition >= headerCount && dragPosition < getCount() - 1) {
				height = expandedItemHeight;
			}
			ViewGroup.LayoutParams params = c.getLayoutParams();
			params.height = height;
			c.setLayoutParams(params);
			c.setVisibility(visibility);
			View info = c.findViewById(R.id.info);
			if (info != null) {
				((LinearLayout) info).setGravity(Gravity.BOTTOM);
			}
		}
	}

	/**
	 * Schedule an auto-scroll after the delay specified. Auto scroll is
	 * triggered using delayed posts to a handler. To auto scroll, call this
	 * method with a non-zero delay, watch for auto scroll messages, invoke
	 * {@link #autoScroll()} and reschedule the next auto scroll until
	 * {@link #autoScrollDy} is 0. To cancel a scheduled auto scroll, call this
	 * method with 0 for the delay.
	 * 
	 * @param delay
	 *            time to delay
	 */
	private void scheduleAutoScroll(long delay) {
		// Any delay of zero or less cancels; callers pass -1.
		if (delay > 0) {
			Message msg = scrollHandler.obtainMessage(scrollStartMessage);
			scrollHandler.sendMessageDelayed(msg, delay);
		} else {
			scrollHandler.removeMessages(scrollStartMessage);
		}
	}

	private void startDrag(Bitmap bm, int x, int y) {
		removeDragView();

		dragLayoutParams = new WindowManager.LayoutParams();
		dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		// The touch offset keeps the grab point under the finger. The raw offset turns list
		// coordinates into screen coordinates for the window.
		dragLayoutParams.x = x - touchOffsetX + rawOffsetX;
		dragLayoutParams.y = y - touchOffsetY + rawOffsetY;


		dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// Not touchable, so the moves keep reaching this list rather than the floating image.
		dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		dragLayoutParams.format = PixelFormat.TRANSLUCENT;
		dragLayoutParams.windowAnimations = 0;
		Context context = getContext();
		ImageView v = new ImageView(context);
		v.setBackgroundResource(ResourceUtils.getDragViewBackground());
		v.setPadding(0, 0, 0, 0);
		v.setImageBitmap(bm);

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(v, dragLayoutParams);
		dragView = v;
	}

	private void stopDrag(boolean deleted) {


		// After auto-scrolling down past the source, scroll back one item. This is skipped when
		// the list has reached its end with the bottom row padded.
		if (autoScrolling && savedFirstPosition < getFirstVisiblePosition() && sourcePosition < getFirstVisiblePosition() &&
				(getLastVisiblePosition() < getCount() - 1 || !bottomItemPadded)) {
			smoothScrollBy(-itemHeight, 0);
		}
		bottomItemPadded = false;			
		int i = 0;
		while (true) {
			View c = getChildAt(i);
			if (c == null) {
				if (deleted) {
					int position = getFirstVisiblePosition();
					// Assumes at least one child remains after deletion.
					int y = getChildAt(0).getTop();
					// Re-setting the adapter rebuilds every row after a removal, and the scroll
					// position is restored from before.
					setAdapter(getAdapter());
					setSelectionFromTop(position, y);
				}

				try {
					// May create more children. If it throws, the loop ends when the child is
					// still missing.
					layoutChildren(); // force children to be recreated where needed
					c = getChildAt(i);
				} catch (IllegalStateException ex) {
				}

				if (c == null) {
					break;
				}
			}
			ViewGroup.LayoutParams params = c.getLayoutParams();
			params.height = itemHeight;
			c.setLayoutParams(params);
			c.setVisibility(View.VISIBLE);
			i++;
		}
		autoScrolling = false;
	}

	/**
	 * Scroll the list by the current {@link #autoScrollDy} and return a time to
	 * delay before repeating this call.
	 * 
	 * @return
	 */
	private long autoScroll() {
		if (autoScrollDy != 0) {
			// The delay returned equals the scroll duration, so the next step starts as this one
			// ends.
			smoothScrollBy(autoScrollDy, autoScrollDelay);
			autoScrolling = true;
			if (autoScrollDy < 0) {
				bottomItemPadded = false;
			}
			return autoScrollDelay;
		}
		return 0;
	}

	private void updateBounds(int y) {
		if (y >= listHeight / 3) {
			upperBound = listHeight / 3;
		}
		if (y <= listHeight * 2 / 3) {
			lowerBound = listHeight * 2 / 3;
		}
	}

	private void moveDragView(int x, int y) {
		if (removeMode == 1 && removeListener != null && swipeRemoving) {
			final int width = dragView.getWidth();
			final int limit = width / 4;
			float alpha = 1.0f;
			// Fade across the middle half. E.g. width 800, limit 200: x 400 gives alpha 1 -
			// 200/400 = 0.5, and x 600 or more gives 0.
			if (dragSide == 0 && x > limit) {
				alpha = Math.max(
						Math.min(1.0f - Math.max(x - limit, 0.0f)
								/ (width - limit * 2), 1.0f), 0.0f);
			} else if (dragSide == 1 && x < width - limit) {
				alpha = Math.max(
						Math.min(1.0f - Math.max(width - limit - x, 0.0f)
								/ (width - limit * 2), 1.0f), 0.0f);
			}
			dragLayoutParams.alpha = alpha;
		}
		// Modes 0 and 2 follow the finger sideways; other modes pin x to the landscape offset.
		if (removeMode == 0 || removeMode == 2) {
			dragLayoutParams.x = x - touchOffsetX + rawOffsetX;
		} else {
			dragLayoutParams.x = offsetForLandscapeMode + 0;
		}
		dragLayoutParams.y = y - touchOffsetY + rawOffsetY;
		windowManager.updateViewLayout(dragView, dragLayoutParams);

		if (trashcan != null) {
			int width = dragView.getWidth();
			// Trashcan levels: 2 in the bottom quarter, 1 past a quarter of the width, else 0.
			if (y > getHeight() * 3 / 4) {
				trashcan.setLevel(2);
			} else if (width > 0 && x > width / 4) {
				trashcan.setLevel(1);
			} else {
				trashcan.setLevel(0);
			}
		}
	}
	
    private void removeDragView()
    {
        if (dragView != null)
        {
        	dragView.setVisibility(View.GONE);
            WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(dragView);
            dragView.setImageBitmap(null);
            dragView = null;

        }
        if (trashcan != null) {
			trashcan.setLevel(0);
        }
    }
    
    public int getOffsetForLandscapeMode() {
		return offsetForLandscapeMode;
	}
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	// No drag starts while the list is scrolling.
    	if (listScrolling) {
    		return super.onInterceptTouchEvent(ev);    		
    	}
		// Built once, and only in mode 0 with a remove listener. Later mode changes do not rebuild
		// it.
		if (removeListener != null && gestureDetector == null) {
			if (removeMode == 0) {
				gestureDetector = new GestureDetector(getContext(),
						new SimpleOnGestureListener() {
							@Override
							public boolean onFling(MotionEvent e1,
									MotionEvent e2, float velocityX,
									float velocityY) {
								if (dragView != null) {
									if (velocityX > 1000) {
										Rect r = tempRect;
										dragView.getDrawingRect(r);
										if (e2.getX() > r.right * 2 / 3) {
											// fast fling right, released in the right third of the drag view
											autoScrollDy = 0;
											removeDragView();
											removeListener
													.onItemRemoved(sourcePosition);
											stopDrag(true);
										}
									}
									return true;
								}
								return false;
							}
						});
			}
		}
		if (dragListener != null || dropListener != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				int x = (int) ev.getX();
				int y = (int) ev.getY();
				int itemNumber = pointToPosition(x, y);
				if (itemNumber == AdapterView.INVALID_POSITION) {
					break;
				}
				View item = getChildAt(itemNumber - getFirstVisiblePosition());
				if (item != null) {
					touchOffsetX = x - item.getLeft();
					touchOffsetY = y - item.getTop();
					rawOffsetX = (int) ev.getRawX() - x;
					rawOffsetY = (int) ev.getRawY() - y;
					downX = x;
					downY = y;
					verticalMove = false;
					swipeRemoving = false;
					reordering = false;
					savedFirstPosition = getFirstVisiblePosition();
					savedChildTop = (item == null) ? 0 : item.getTop();
					autoScrolling = false;
					bottomItemPadded = false;
					// The handle is a strip of edgeWidth on the drag side. In landscape it also
					// covers the cover art width.
					boolean dragHandleHit = dragSide == 0 && x < edgeWidth;
					if (dragSide == 1 && x > getWidth() - edgeWidth) {
						dragHandleHit = true;
					}
					if (dragHandleHit) {
						boolean cacheWasEnabled = item.isDrawingCacheEnabled();
						item.setDrawingCacheEnabled(true);
						// Copy the drawing cache before it is destroyed below
						Bitmap bitmap = Bitmap.createBitmap(item
								.getDrawingCache());
						startDrag(bitmap, x, y);
						dragPosition = itemNumber;
						sourcePosition = itemNumber;
						listHeight = getHeight();
						int touchSlopUsed = touchSlop;
						upperBound = Math.min(y - touchSlopUsed, listHeight / 3);
						lowerBound = Math.max(y + touchSlopUsed, listHeight * 2 / 3);
						item.destroyDrawingCache();
						item.setDrawingCacheEnabled(cacheWasEnabled);
						// Not intercepted here; onTouchEvent drives the drag while dragView is
						// set.
						return false;
					}
					
					// A touch outside the handle clears any leftover drag view.
					removeDragView();
				}
				break;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	if (gestureDetector != null) {
    		gestureDetector.onTouchEvent(ev);
    	}
    	if ((dragListener != null || dropListener != null) && dragView != null) {
    		int action = ev.getAction();
    		switch (action) {
    		case MotionEvent.ACTION_DOWN:
    		case MotionEvent.ACTION_MOVE:
    			int x = (int) ev.getX();
    			int y = (int) ev.getY();
    			if (action == MotionEvent.ACTION_MOVE) {
    				// Sticky once the pointer strays more than a quarter item vertically from the
    				// down point.
    				if (Math.abs(y - downY) > itemHeight / 4) {
    					verticalMove = true;
    				}    				
					if (verticalMove && dragPosition != sourcePosition) {
						reordering = true;
					}
    				// A swipe is only recognised while the drop slot is still the source.
    				if (dragPosition == sourcePosition) {
    					int limit = getWidth() / 4;
    					if (dragSide == 0 && x > limit) {
    						swipeRemoving = true;
    					}
    					if (dragSide == 1 && x < getWidth() - limit) {
    						swipeRemoving = true;
    					}
    				}
    				if (reordering) {
    					/* don't remove if user has begun reordering */
    					swipeRemoving = false;
    				}
    				if (swipeRemoving) {
    					/* veto vertical movement and lock to horizontal movement since we're swipe-removing
    					 */
    					verticalMove = false;
    				}
    				if (!verticalMove) {
    					/* if user has veto'd vertical movement with a predominant horizontal movement,
    					 * hold the dragView still with respect to y-coords
    					 */
    					y = downY;
    				}
    			} 
    			moveDragView(x, y);
    			int newPosition = getDropPosition(y);
    			// ACTION_DOWN always reports, even when the slot is unchanged.
    			if (newPosition >= 0 && (action == MotionEvent.ACTION_DOWN || newPosition != dragPosition)) {
    				if (dragListener != null) {
    					dragListener.onItemMoved(dragPosition, newPosition);
    				}
    				dragPosition = newPosition;
    				adjustChildHeights();
    			}
    			updateBounds(y);
    			int count = getCount();
    			if (!swipeRemoving) {
    				// 0 means the list cannot scroll further that way: the top is fully shown, or
    				// the last row is visible and fits.
    				int topPos = (getFirstVisiblePosition() <= 0 && getChildAt(0).getTop() >= 0) ? 0 : 1;
    				int botPos = (getLastVisiblePosition() < count - 1) ? 1 : 0;
    				View item = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());
    				if (item != null && item.getBottom() > listHeight) {
    					botPos = 1;
    				}

    				if (y < itemHeight && topPos != 0) {
    					// The first entry into the edge zone only schedules a 500 ms start. Later
    					// moves just retune the delay.
    					if (autoScrollDy == 0) {
    						autoScrollDy = -itemHeight;
    						autoScrollDelay = initialScrollDelay;
    						scheduleAutoScroll(autoScrollDelay);
    						return true;
    					}
    					// scroll faster the closer the pointer is to the top edge
    					autoScrollDelay = (int) Math.max(Math.min((itemHeight - y)
    							* ((minScrollDelay - maxScrollDelay) / (itemHeight * 1.0f)) + maxScrollDelay,
    							maxScrollDelay), minScrollDelay);
    					return true;
    				}
    				if (y > listHeight - itemHeight && botPos != 0) {
    					if (autoScrollDy == 0) {
    						autoScrollDy = itemHeight;
    						autoScrollDelay = initialScrollDelay;
    						scheduleAutoScroll(autoScrollDelay);
    						return true;
    					}
    					// scroll faster the closer the pointer is to the bottom edge
    					autoScrollDelay = (int) Math.max(Math.min((y - (listHeight - itemHeight))
    							* ((minScrollDelay - maxScrollDelay) / (itemHeight * 1.0f)) + maxScrollDelay,
    							maxScrollDelay), minScrollDelay);
    					return true;
    				}
    				// Outside both edge zones, auto-scroll stops.
    				autoScrollDy = 0;
    				autoScrollDelay = 0;
    				scheduleAutoScroll(-1);
    				return true;
    			}
    			break;
    		case MotionEvent.ACTION_UP:
    		case MotionEvent.ACTION_CANCEL:
    			autoScrollDy = 0;
    			autoScrollDelay = 0;
    			Rect r = tempRect;
    			dragView.getDrawingRect(r);
    			removeDragView();    			
    			// Swipe removal only counts when the drag image spans the full list width. The
    			// release must pass 40% of it (left handle) or fall short of 60% (right handle).
    			// Either way the list is rebuilt as for a deletion.
    			if (removeMode == 1 && r.width() == getWidth() && swipeRemoving) {
    				if ((dragSide == 0 && ev.getX() > r.right * 4 / 10) || (dragSide == 1 && ev.getX() < r.right * 6 / 10)) {
    					if (removeListener != null) {
    						removeListener.onItemRemoved(sourcePosition);
    					}
    				}
    				stopDrag(true);
    				break;
    			}
    			stopDrag(false);				
    			// A drop is reported only after row heights are restored, and only for an in-range
    			// slot that differs from the source.
    			if (dropListener != null && dragPosition >= 0 && dragPosition < getCount() && sourcePosition != dragPosition) {
    				dropListener.onItemDropped(sourcePosition, dragPosition);
    			}
    			break;
    		}
    		return true;
    	}
    	return super.onTouchEvent(ev);
    }
	
	/**
	 * Set the listener that will be notified when an item in the list is dragged.
	 * 
	 * @param l
	 *            The listener that will be notified
	*/
	public void setDragListener(DragListener l) {
		dragListener = l;
	}
	
    /**
     * Set the listener that will be notified when an item in the list is dropped. 
     * @param l The listener that will be notified
     */
    public void setDropListener(DropListener l) {
    	dropListener = l;
	}
   
    /**
     * Set the height for items in the ListView.
     * @param height Height of an item in pixels
     */
    public void setItemHeight(int height) {
    	itemHeight = height;
    	halfItemHeight = itemHeight / 2;
    	expandedItemHeight = itemHeight * 2;
    }

    public void setOffsetForLandscapeMode(int xOffset) {
    	offsetForLandscapeMode = xOffset;
	}

    /**
     * Set the listener that will be notified when an item is removed
     * 
     * @param l
     *            The listener that will be notified
     */
    public void setRemoveListener(RemoveListener l) {
    	removeListener = l;
    }
    
    /**
     * Set the mode for removing items.
     * 
     * @param mode
     *            The remove mode
     */    
    public void setRemoveMode(int mode) {
    	removeMode = mode;
    }
    
    /**
     * Set the trashcan drawable.  This also sets the remove mode to 2.
     */
    public void setTrashcan(Drawable t) {
    	trashcan = t;
    	removeMode = 2;
    }

    /**
     * This listener is notified whenever an item in the list is dropped as the result
     * of a drag
     *
     */
    public interface DropListener {
        void onItemDropped(int from, int to);
    }
    
    /**
     * This listener is notified whenever an item in the list is dragged as the result
     * of a drag
     *
     */
    public interface DragListener {
        void onItemMoved(int from, int to);
    }
    
    /**
     * This listener is notified when a drag gesture indicates an item should be 
     * removed from the list
     *
     */
    public interface RemoveListener {
        void onItemRemoved(int position);
    }
}

package prilatec.postal.uspsbasic.Postal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class AlmannacScrollView extends ScrollView {

	/**
	 * Must be set through setGestureDetector before the first touch, because both touch methods
	 * call it unconditionally.
	 */
	private GestureDetector gestureDetector;
	
	public AlmannacScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlmannacScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public final void setGestureDetector(GestureDetector gestureDetector)
    {
		this.gestureDetector = gestureDetector;
	}


    /**
     * Every event goes to the detector first, then through normal dispatch. Returning true always
     * claims the whole gesture for this view.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
            gestureDetector.onTouchEvent(ev);
            super.dispatchTouchEvent(ev);

            return true;
    }


    //NOTE: this method may also be called by the children of the scroll view 
    //if the event is not consumed by the child controls
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

            super.onTouchEvent(ev);

            return gestureDetector.onTouchEvent(ev);
    }
}

package com.belnenex.emediaprc.tvremote;

import android.view.MotionEvent;
import android.view.View;

/**
 * Takes raw touch events from a view and dispatches them to a
 * {@link RemoteController}, after an optional {@link TouchListener}
 * has adjusted them.
 */
public final class TouchDispatcher implements View.OnTouchListener {
    private TouchListener touchListener;
    private RemoteController controller;
	private PressListener pressListener;
 
    /**
     * controller must not be null, because onTouch calls it for every event.
     */
    TouchDispatcher(View mediaView, RemoteController controller) {
    	this.controller = controller;
        if (mediaView != null) {
        	mediaView.setOnTouchListener(this);
        }
    }

    void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }
    
    
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Only ACTION_DOWN and ACTION_UP reach the press callbacks.
		if (pressListener != null) {
			switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pressListener.onPress();
				break;
			case MotionEvent.ACTION_UP:
				pressListener.onRelease();
				break;
			default:
				break;
			}
		}

        // Runs before sendTouch so the adjusted coordinates are the ones sent.
        if (touchListener != null){
        	touchListener.handleTouch(ev);
        }
        
    	controller.sendTouch(ev);
    	
		return true; // always consume
	}

}

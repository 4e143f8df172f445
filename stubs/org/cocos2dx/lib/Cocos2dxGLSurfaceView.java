// Stand-in for the cocos2d-x engine's GL view: queueEvent runs the event at once
// on the calling thread, in place of the engine's GL thread. Nothing draws.
package org.cocos2dx.lib;

public class Cocos2dxGLSurfaceView {
	/**
	 * One fixed view here; cocos2d-x returns the view it last constructed.
	 */
	private static final Cocos2dxGLSurfaceView instance = new Cocos2dxGLSurfaceView();

	public static Cocos2dxGLSurfaceView getInstance() {
		return instance;
	}

	public void queueEvent(Runnable event) {
		event.run();
	}
}

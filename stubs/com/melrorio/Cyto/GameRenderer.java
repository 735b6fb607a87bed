// Stand-in for the native engine's renderer: draws nothing.
package com.melrorio.Cyto;

import android.opengl.GLSurfaceView;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GameRenderer implements GLSurfaceView.Renderer {
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
	public void onSurfaceChanged(GL10 gl, int width, int height) {}
	public void onDrawFrame(GL10 gl) {}
}

/*
 * Hosts the game in a GLSurfaceView drawn by GameRenderer, loads the native cyto library once at
 * class load, keeps the latest instance statically, and passes resume, activity-result and destroy
 * events to the PurchaseManager singleton.
 */
package com.melrorio.Cyto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

public class Cyto extends Activity {

	static {
		System.loadLibrary("cyto");
	}

	private static Cyto sInstance;
	public GLSurfaceView mGLSurfaceView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each onCreate replaces it; before the first one, both getters return null.
		sInstance = this;
		mGLSurfaceView = new GLSurfaceView(this);
		mGLSurfaceView.setRenderer(new GameRenderer());
		setContentView(mGLSurfaceView);
	}

	public static Cyto getInstance() {
		return sInstance;
	}

	public static Context getContext() {
		return sInstance;
	}

	protected void onResume() {
		super.onResume();
		PurchaseManager.getInstance().onResume();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		PurchaseManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	protected void onDestroy() {
		PurchaseManager.getInstance().onDestroy();
		super.onDestroy();
	}
}

/*
 * Shows a camera's live preview on this surface by registering the view as its own holder
 * callback. When the surface is created, it attaches the camera, starts the preview and then face
 * detection. A size or format change stops the preview and restarts it on the same holder.
 * Destroying the surface stops the preview and releases the camera. The camera is given at
 * construction or through setCamera.
 */
package com.renroria.android.numberclose;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

@SuppressWarnings("deprecation")
class CameraPreview extends SurfaceView implements  SurfaceHolder.Callback{
    private SurfaceHolder holder;
    private Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;

        holder = getHolder();
        holder.addCallback(this);
    }
    
    public void startFaceDetection(){
        Camera.Parameters params = camera.getParameters(); 
	    // Face detection starts only when the hardware reports it can track at least one face, so
	    // it is skipped on cameras without support.
	    if (params.getMaxNumDetectedFaces() > 0){
	        camera.startFaceDetection(); 
	    }
    }
    
    public void setCamera(Camera camera) {
        //method to set a camera instance
        this.camera = camera;
    
        if (this.camera != null) {
            requestLayout();
        }
    }    

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
                startFaceDetection();
            }
        } catch (IOException e) {
            Log.d("Preview", "Error setting camera preview: " + e.getMessage());
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        // Without an existing surface there is nothing to attach the preview to, so the call
        // returns early.
        if (this.holder.getSurface() == null){
            return;
        }

        // The preview is stopped before the display is reattached; any exception here, such as no
        // preview running yet, is ignored.
        try {
            camera.stopPreview();
        } catch (Exception e){
        }

        try {
            camera.setPreviewDisplay(this.holder);
            camera.startPreview();
            // stopping the preview stopped face detection too
            startFaceDetection();

        } catch (Exception e){
            Log.d("Preview", "Error starting camera preview: " + e.getMessage());
        }
    }
}

/*
 * Turns a capture press into background work. Each call first reads the shutter-sound setting into
 * the shared online field. If the camera reports busy state 0, it starts notifyTask on its own
 * thread; capture also starts a camera task on a second thread. When the camera is busy, the sound
 * is played directly on the calling thread instead. notifyTask reads online when it runs, so it
 * sees the value stored by the call that started it or by a later call.
 */
package app.capture;

import android.content.Context;

import app.device2.SoundPlayer;

import com.torrodor.camera.CameraView;
import com.torrodor.lib.AppSettings;

public class CaptureController
{
	private CameraView camera;
	private Context context;
	private SoundPlayer listener;
	private boolean online;

	public CaptureController( Context context, SoundPlayer listener, CameraView camera)
	{
		this.context = context;
		this.listener = listener;
		this.camera = camera;
	}

	public void capture(int BTIRState)
	{
		// online is true when the shutter-sound setting is on, and then playSound(2) is skipped in
		// every path.
		online = AppSettings.isShutterSound(context);

		//do the capture presses process: if camera busy, only nofity remote.
		if (camera.getBusyState() == 0)
		{
			if( BTIRState > 3 )
			{
	            Thread notifyThread = new Thread( notifyTask );
	            notifyThread.start( );
				Thread t = new Thread( camera.torchBlinkTask );
				t.start();
			}
			else if (BTIRState <= 1)
			{
	            Thread notifyThread = new Thread( notifyTask );
	            notifyThread.start( );
	            // Only states of 1 or lower refocus; 2, 3 and anything above 3 blink the torch
	            // instead.
	            Thread t = new Thread( camera.refocusTask );
	            t.start();

			}
			else
			{
	          	Thread notifyThread = new Thread( notifyTask );
	          	notifyThread.start( );
				Thread t = new Thread( camera.torchBlinkTask );
		        t.start();
			}
		}
		else
		{
			if(listener != null && !online)
			{
				listener.playSound(2);
			}
		}
	}

    /**
     * 當有按下拍照的訊號時，該Task會被呼叫.
     */
	public volatile Runnable notifyTask = new Runnable( )
	{
		@Override
		public void run()
		{
			if(listener != null && !online)
			{
				listener.playSound(2);
			}
		}
	};

	public void captureOnce(int dockBTIRState)
	{
		online = AppSettings.isShutterSound(context);
		
		//do the capture presses process: if camera busy, only nofity remote.
		if (camera.getBusyState() == 0)
		{
			if( dockBTIRState > 3 )
			{
				Thread notifyThread = new Thread( notifyTask );
			    notifyThread.start( );
			}
			else if (dockBTIRState <= 1)
			{
				Thread notifyThread = new Thread( notifyTask );
			   	notifyThread.start( );
			}
			else
			{
		       	Thread notifyThread = new Thread( notifyTask );
		      	notifyThread.start( );
			}
		}
		else
		{
			if(listener != null && !online)
			{
				listener.playSound(2);
			}
		}
	}

} // end of class

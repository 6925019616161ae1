/*
 * Button that repeats a step while held: a touch-down starts a RepeatTask, whose background loop
 * keeps publishing progress until touch-up or cancel clears the shared pressed flag, and each
 * progress update calls the listener on the UI thread. configure must be called before the first
 * press.
 */
package galnotra.velronor.com.gimbal_lib.viewUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class MyAddSubBtn extends Button {
    private boolean pressed = false;
    private int interval;
    private StepListener listener;

    public MyAddSubBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void configure(StepListener listener, int interval) {
        this.listener = listener;
        this.interval = interval;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressed = true;
            // Each press starts a new task and the first step fires at once, so holding for 650 ms
            // with interval 200 gives steps near 0, 200, 400 and 600 ms.
            new RepeatTask().execute();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            pressed = false;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            pressed = false;
        }
        // Passing the event on keeps the button's normal pressed state and click handling.
        return super.onTouchEvent(event);
    }

    /** Notifies the listener every {@code interval} ms while the button is held down. */
    class RepeatTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            while (pressed) {
                publishProgress(0);
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            listener.onStep();
        }
    }

    public interface StepListener {
        void onStep();
    }
}

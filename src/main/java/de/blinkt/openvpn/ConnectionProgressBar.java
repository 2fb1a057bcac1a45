/*
 * Shows a row of nine dots in which one filled dot sweeps from left to right while a connection is
 * in progress. The constructors inflate connect_progress and collect the nine ImageViews. The
 * rotator runnable paints one frame from STATES_LIST and then posts itself again on the handler.
 * setConnectionActive starts that loop or cancels it and resets every dot to an empty circle.
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sylavan.vpn.R;

public class ConnectionProgressBar extends LinearLayout {

    private static final long ANIMATION_DURATION = 2000L;
    private static final long ANIMATION_FPS = 5L;



    /**
     * Its length of 9 must equal the length of each STATES_LIST row, because the rotator indexes a
     * row by dot position.
     */
    private ImageView[] points = new ImageView[9];
    private final Handler handler = new Handler();
    private int progressStep;
    /**
     * This starts as true so that the setConnectionActive(false) call in init passes the change
     * guard and paints the initial empty state.
     */
    private boolean syncActive = true;

    private static final int[] IMG_LIST = {R.drawable.progress_circle, R.drawable.progress_circle,
            R.drawable.progress_circle, R.drawable.progress_circle_filled};

    /**
     * Row n holds 3, which maps to the filled image, at position n, with 2 and 1 trailing behind
     * it. IMG_LIST maps 0, 1 and 2 all to the plain circle, so only dot n looks filled; for
     * example, row 4 fills the fifth dot.
     */
    private static final int[][] STATES_LIST =
    {
        {3,0,0,0,0,0,0,0,0},
        {2,3,0,0,0,0,0,0,0},
        {1,2,3,0,0,0,0,0,0},
        {0,1,2,3,0,0,0,0,0},
        {0,0,1,2,3,0,0,0,0},
        {0,0,0,1,2,3,0,0,0},
        {0,0,0,0,1,2,3,0,0},
        {0,0,0,0,0,1,2,3,0},
        {0,0,0,0,0,0,1,2,3}
    };

    /**
     * Each run draws the current row, advances progressStep and reposts itself after 200 ms. A
     * full sweep of 9 frames therefore takes about 1800 ms.
     */
    private final Runnable rotator = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < points.length; i++) {
                points[i].setImageResource(IMG_LIST[STATES_LIST[progressStep][i]]);
            }
            progressStep++;
            // After row 8 the step wraps to 0, so the sweep starts again from the leftmost dot.
            if (progressStep >= STATES_LIST.length) {
                progressStep = 0;
            }
            handler.postDelayed(rotator, 200);
        }
    };

    public ConnectionProgressBar(Context context) {
        super(context);
        init();
    }

    public ConnectionProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConnectionProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All nine dots must be found before setConnectionActive runs, since both the rotator and the
     * reset loop touch every element.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.connect_progress, this);
        points[0] = (ImageView) findViewById(R.id.progress_btn1);
        points[1] = (ImageView) findViewById(R.id.progress_btn2);
        points[2] = (ImageView) findViewById(R.id.progress_btn3);
        points[3] = (ImageView) findViewById(R.id.progress_btn4);
        points[4] = (ImageView) findViewById(R.id.progress_btn5);
        points[5] = (ImageView) findViewById(R.id.progress_btn6);
        points[6] = (ImageView) findViewById(R.id.progress_btn7);
        points[7] = (ImageView) findViewById(R.id.progress_btn8);
        points[8] = (ImageView) findViewById(R.id.progress_btn9);
        setConnectionActive(false);
    }

    public void setConnectionActive(boolean active) {
        // The guard makes repeated calls with the same value do nothing, so two calls with true
        // never schedule two overlapping loops.
        if (syncActive != active) {
            syncActive = active;
            if (active) {
                // Running the rotator directly draws the first frame at once, and the runnable
                // itself then schedules each later frame.
                rotator.run();
            } else {
                handler.removeCallbacks(rotator);
                for (ImageView point : points) {
                    point.setImageResource(IMG_LIST[0]);
                }
                // Resetting the step means that the next start always begins from the first row.
                progressStep = 0;
            }
        }
    }

    public boolean isSyncActive() {
        return syncActive;
    }
}

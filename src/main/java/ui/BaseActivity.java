package ui;

import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * With swipe back on, a swipe that starts at the left edge and moves right closes the screen.
 */
public class BaseActivity extends AppCompatActivity {
    /** Width of the left edge a swipe back starts from, in pixels; set by ActivitySetup. */
    float edgeWidth;
    private boolean swipeBackEnabled;
    private float downX = -1;

    public void setThemeEnabled(boolean enabled) {
        swipeBackEnabled = enabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (swipeBackEnabled) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX() <= edgeWidth ? event.getX() : -1;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP && downX >= 0
                    && event.getX() - downX > getWindow().getDecorView().getWidth() / 3f) {
                finish();
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}

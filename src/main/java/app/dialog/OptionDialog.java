/*
 * Builds an alert dialog whose view is a vertical column of two plain buttons under a question
 * message. Callers attach click listeners through the setters and then call show.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

/**
 * The review prompt: a font button and a rate button.
 */
public class OptionDialog {
    private final AlertDialog dialog;
    private final Button fontButton;
    private final Button rateButton;

    public OptionDialog(Context context) {
        fontButton = new Button(context);
        fontButton.setText("글자 크기 키우기");
        rateButton = new Button(context);
        rateButton.setText("리뷰 작성하기");
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(fontButton);
        layout.addView(rateButton);
        // The buttons sit in the custom view rather than being the dialog's own buttons, so a
        // click runs only the listener set on it and the dialog stays open.
        dialog = new AlertDialog.Builder(context)
                .setMessage("사설을 잘 이용하고 계신가요?")
                .setView(layout)
                .create();
    }

    /**
     * Replaces any listener set before on the same button.
     */
    public void setOnFontClick(View.OnClickListener listener) {
        fontButton.setOnClickListener(listener);
    }

    public void setOnRateClick(View.OnClickListener listener) {
        rateButton.setOnClickListener(listener);
    }

    public void show() {
        dialog.show();
    }
}

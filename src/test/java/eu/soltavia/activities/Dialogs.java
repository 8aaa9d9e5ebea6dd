/*
 * Walks the latest dialog's view tree depth first, skipping any view that is not VISIBLE along
 * with all its children. texts gathers each TextView's text, one per line. click reuses the same
 * walk to press every visible TextView whose text equals the given one.
 */
package eu.soltavia.activities;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/** The dialog shown last: its visible texts, and a click on its button with a given text. */
final class Dialogs {
    private Dialogs() {
    }

    static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /** The visible texts of the dialog, one a line. */
    static String texts(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out, null);
        return out.toString();
    }

    static void click(Dialog dialog, String buttonText) {
        StringBuilder unused = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), unused, buttonText);
    }

    private static void collect(View view, StringBuilder out, String clickText) {
        // A hidden container cuts off its whole subtree, so texts inside it are neither listed nor
        // clicked.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
            // The match is exact and the walk does not stop at the first hit. A null clickText, as
            // texts passes, never matches.
            if (((TextView) view).getText().toString().equals(clickText)) {
                view.performClick();
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out, clickText);
            }
        }
    }
}

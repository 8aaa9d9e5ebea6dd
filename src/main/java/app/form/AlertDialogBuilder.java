/*
 * Builds the whole view tree once in the constructor: a vertical layout holding an icon, a title,
 * a message, a frame for a custom view, then the positive, neutral and negative buttons, each
 * hidden until a setter fills it. The text setters show their view only for non-null text, and the
 * button setters show their button and bind its click. create, show and dismiss all act on the
 * same Dialog, so a caller holding the result of create and a caller holding the builder work on
 * one window.
 */
package app.form;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.utils.ViewUtils;

/**
 * Builds one dialog with an optional icon, title, message and view, and up to three buttons.
 * Setters return the builder. A button's callback receives the builder; a null callback only
 * dismisses the dialog. The buttons exist from the start, so they can be styled before show().
 */
public class AlertDialogBuilder {

    /**
     * The listener receives the builder so it can dismiss the dialog or reach its buttons; when a
     * listener is given, setButton does not dismiss, so the listener must do so itself.
     */
    public interface OnClickListener {
        void onClick(AlertDialogBuilder builder);
    }

    private final Context context;
    private final Dialog dialog;
    private final ImageView icon;
    private final TextView title;
    private final TextView message;
    private final FrameLayout content;
    /**
     * The buttons are added to the layout in this order, so the positive button always sits above
     * the neutral and the negative one, whichever setters are called.
     */
    private final FindAirButton positiveButton;
    private final FindAirButton neutralButton;
    private final FindAirButton negativeButton;

    public AlertDialogBuilder(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        // Drops the platform title bar; the builder draws its own title view instead. It must come
        // before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 24 dp converted to pixels for this screen's density, used on all four sides of the
        // layout.
        int padding = ViewUtils.dpToPx(context, 24);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        icon = new ImageView(context);
        icon.setVisibility(View.GONE);
        layout.addView(icon);
        title = addText(layout, 18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        message = addText(layout, 14);
        content = new FrameLayout(context);
        layout.addView(content);
        positiveButton = addButton(layout);
        neutralButton = addButton(layout);
        negativeButton = addButton(layout);
        // Neutral and negative get a white background with blue text; the positive button keeps
        // the look FindAirButton gives it.
        int white = context.getResources().getColor(R.color.findair_white);
        int blue = context.getResources().getColor(R.color.findair_blue);
        neutralButton.setBackgroundDrawableColor(white);
        neutralButton.setTextColor(blue);
        negativeButton.setBackgroundDrawableColor(white);
        negativeButton.setTextColor(blue);
        dialog.setContentView(layout);
    }

    private TextView addText(LinearLayout layout, int sizeSp) {
        TextView text = new TextView(context);
        text.setTextSize(sizeSp);
        // The 12 dp bottom padding spaces the title from the message and the message from the
        // custom view.
        text.setPadding(0, 0, 0, ViewUtils.dpToPx(context, 12));
        text.setVisibility(View.GONE);
        layout.addView(text);
        return text;
    }

    private FindAirButton addButton(LinearLayout layout) {
        FindAirButton button = new FindAirButton(context);
        button.setVisibility(View.GONE);
        // Each button spans the full width, with 8 dp above it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = ViewUtils.dpToPx(context, 8);
        layout.addView(button, params);
        return button;
    }

    private static void setText(TextView view, CharSequence text) {
        view.setText(text);
        // Only null hides the view: setTitle("") leaves the title visible but empty, still taking
        // its 12 dp padding.
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Calling a setter again for the same button replaces its text and click listener; once shown,
     * a button stays visible.
     */
    private AlertDialogBuilder setButton(FindAirButton button, CharSequence text, OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            if (listener == null) {
                dismiss();
            } else {
                listener.onClick(this);
            }
        });
        return this;
    }

    public AlertDialogBuilder setTitle(int textId) {
        return setTitle(context.getString(textId));
    }

    public AlertDialogBuilder setTitle(CharSequence text) {
        setText(title, text);
        return this;
    }

    public AlertDialogBuilder setMessage(int textId) {
        return setMessage(context.getString(textId));
    }

    public AlertDialogBuilder setMessage(CharSequence text) {
        setText(message, text);
        return this;
    }

    /**
     * The icon has no way to be hidden again once set.
     */
    public AlertDialogBuilder setIcon(int drawableId) {
        icon.setImageResource(drawableId);
        icon.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Aligns the title and the message.
     */
    public AlertDialogBuilder setTextGravity(int gravity) {
        title.setGravity(gravity);
        message.setGravity(gravity);
        return this;
    }

    public AlertDialogBuilder setView(View view) {
        // Replaces any earlier custom view. The view must not already have a parent, or addView
        // throws IllegalStateException.
        content.removeAllViews();
        content.addView(view);
        return this;
    }

    /**
     * With false, neither the back key nor a touch outside closes the dialog; only a button or
     * dismiss does.
     */
    public AlertDialogBuilder setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public AlertDialogBuilder setPositiveButton(int textId, OnClickListener listener) {
        return setButton(positiveButton, context.getString(textId), listener);
    }

    public AlertDialogBuilder setPositiveButton(CharSequence text, OnClickListener listener) {
        return setButton(positiveButton, text, listener);
    }

    public AlertDialogBuilder setNeutralButton(int textId, OnClickListener listener) {
        return setButton(neutralButton, context.getString(textId), listener);
    }

    public AlertDialogBuilder setNegativeButton(int textId, OnClickListener listener) {
        return setButton(negativeButton, context.getString(textId), listener);
    }

    public AlertDialogBuilder setNegativeButton(CharSequence text, OnClickListener listener) {
        return setButton(negativeButton, text, listener);
    }

    /**
     * Only the positive and negative buttons are exposed for styling; the neutral one is not.
     */
    public FindAirButton getPositiveButton() {
        return positiveButton;
    }

    public FindAirButton getNegativeButton() {
        return negativeButton;
    }

    /**
     * Returns the dialog without showing it; the caller decides when to show it.
     */
    public Dialog create() {
        return dialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}

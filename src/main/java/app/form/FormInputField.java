/*
 * Builds a composite text field: a bordered row with an optional leading icon, an EditText and an
 * optional trailing action icon, above a row holding an error message and a character counter.
 * Both constructors read six styled attributes and then create the child views in a fixed order,
 * because later steps such as the trailing icon and the counter act on the EditText. A single
 * GradientDrawable border is recolored by focus changes and by setError, with the error state
 * taking priority over focus and content. The multiLine flag, derived from the input type,
 * switches to a taller, top-aligned layout and suppresses both icons. Public setters let callers
 * change the hint, text, icons, limit and error afterward.
 */
package app.form;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import eu.soltavia.R;
import styles.FindAirStyleables;

public class FormInputField extends LinearLayoutCompat
{
    // -----------------------------|------------------------------
    // ---------- DIMENSIONS ----------
    // Ints in sp
    private final int editTextSize = 14;
    public final int defaultMode = 0;
    private final int helperTextSize = 12; // Applies for errorView and counterView
    // Ints in dp
    private final int singleLineHeight = dpToPx(40);
    /**
     * Field initializers run after super() and before readAttributes, so getResources() is already
     * usable here; at density 1.5 this gives 170px (113 × 1.5 = 169.5, rounded).
     */
    private final int multiLineHeight = dpToPx(113);
    private final int iconMargin = dpToPx(8); // Applies for leadingIcon, trailingIcon and editText
    private final int paddingHorizontal = dpToPx(2); // Applies for errorView and counterView
    private final int paddingVertical = dpToPx(4); // Applies for errorView and counterView
    private final int iconSize = dpToPx(16); // Apllies for leadingIcon and trailingIcon
    /**
     * Each icon view is a 24dp square box, and loadIconDrawable scales raster icons to 16dp inside
     * it.
     */
    private final int iconBoxSize = dpToPx(24);
    // ---------- TRAILING MODES ----------
    private final int modeNone = -1;
    /**
     * These are constant variables (final with literal initializers), which the switch in
     * createTrailingIcon needs for its case labels; they match the integers read from styled
     * attribute index 5, whose default of -1 means no icon.
     */
    private final int modePassword = 0;
    private final int modeClear = 1;
    // Drawable resources
    private final int clearIconRes = R.drawable.ic_cross;
    private final int showPasswordIconRes = R.drawable.ic_password_show;
    private final int hidePasswordIconRes = R.drawable.ic_password_hide;
    // XML attributes
    private int inputType;
    private int leadingIconRes;
    private int trailingMode;
    private String hint;
    private int containerHeight;
    private boolean multiLine;
    /**
     * 0 means no limit and hides the counter.
     */
    private int characterLimit;
    // Views
    private LinearLayoutCompat inputContainer;
    private LinearLayoutCompat bottomContainer;
    private AppCompatImageView leadingIcon;
    private AppCompatImageView trailingIcon;
    private AppCompatEditText editText;
    private AppCompatTextView errorView;
    private AppCompatTextView counterView;
    // Logic
    private boolean hasError = false;
    private boolean passwordVisible; // True while the password is masked and the "show" icon is displayed
    /**
     * One instance is set as the input row's background, and recoloring it in place through
     * setBackgroundStrokeColor is how focus and error states are shown.
     */
    private GradientDrawable strokeDrawable;
    // -----------------------------|------------------------------

    //  ---------- CONSTRUCTORS ----------
    public FormInputField(Context context)
    {
        super(context);
        // The one-argument constructor passes null attributes, so every value read in
        // readAttributes falls back to its default.
        readAttributes(null);
    }

    public FormInputField(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(attrs);
    }
    //  ---------------|----------------

    // ---------- PRIVATE UTILS ----------
    private int dpToPx(int dp)
    {
        // applyDimension multiplies by the display density, and Math.round yields whole pixels;
        // for example, 40dp at density 2.0 becomes 80px.
        return Math.round(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    private void readAttributes(AttributeSet attrs)
    {
        // The array is read by position: 0 is the character limit, 1 the hint, 2 the input type, 3
        // the leading icon, 4 the container height and 5 the trailing mode.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, FindAirStyleables.FindAirEditText);

        try
        {
            this.inputType = ta.getInt(2, InputType.TYPE_CLASS_TEXT);
            // This is computed before the height because the default height depends on it; for
            // example, TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_MULTI_LINE gives multiLine true and a
            // 113dp default.
            this.multiLine = (this.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;

            this.containerHeight = ta.getDimensionPixelSize(4, this.multiLine ? this.multiLineHeight : this.singleLineHeight);
            this.leadingIconRes = ta.getResourceId(3, 0);
            this.trailingMode = ta.getInt(5, modeNone);
            this.hint = ta.getString(1);
            this.characterLimit = ta.getInt(0, 0);
        }
        finally
        {
            // A TypedArray must be recycled once read; doing it in finally releases it even if a
            // read throws, so every read has to stay inside the try block.
            ta.recycle();
        }

        setOrientation(LinearLayoutCompat.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Lets this layout report child states such as focus in its own drawable state.
        setAddStatesFromChildren(true);

        // Order matters: the containers must exist before children are added to them, and the
        // EditText must exist before the trailing icon (password mode masks it) and before the
        // counter (which attaches a watcher). Each addView call also fixes the left-to-right and
        // top-to-bottom position.
        createInputContainer();
        createLeadingIcon();
        createEditText();
        createTrailingIcon();
        createBottomContainer();
        createErrorView();
        createCounterView();
    }

    private void updateCounter()
    {
        // Shows the current length over the limit; for example, 5 characters with limit 3 gives
        // 5/3 in red. This runs even while the counter is hidden.
        String counterText = getEditTextLength() + "/" + characterLimit;
        counterView.setText(counterText);

        if (getEditTextLength() > characterLimit)
        {
            counterView.setTextColor(getResources().getColor(R.color.findair_red));
        }
        else
        {
            counterView.setTextColor(getResources().getColor(R.color.neutral_500));
        }
    }

    private int getEditTextLength()
    {
        CharSequence text = editText.getText();

        // Returns -1 when the EditText has no Editable; callers compare the result with 0, so that
        // case counts as non-empty.
        return (text != null) ? text.length() : -1;
    }

    private void setBackgroundStrokeColor(int color)
    {
        // The stroke width is reset to 1dp on each call, and strokeDrawable must already exist, so
        // this cannot run before createStrokeBackground.
        strokeDrawable.setStroke(dpToPx(1), color);
    }

    /**
     * Returns null for resource 0, which clears any image when the result is passed to
     * setImageDrawable.
     */
    private Drawable loadIconDrawable(int resId)
    {
        Drawable vectorDrawable = null;

        if (resId != 0)
        {
            // decodeResource returns null for non-bitmap resources such as vector XML, which then
            // load through AppCompatResources without scaling; bitmaps are scaled to a 16dp
            // square.
            Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), resId);

            if (originalBitmap != null)
            {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, iconSize, iconSize, true);
                vectorDrawable = new BitmapDrawable(getResources(), scaledBitmap);
            }
            else
            {
                vectorDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), resId);
            }
        }

        return vectorDrawable;
    }
    //  ---------------|----------------

    // ---------- VIEW CREATION ----------
    private void createInputContainer()
    {
        inputContainer = new LinearLayoutCompat(getContext());
        // Passes the EditText's focus state up to the bordered row.
        inputContainer.setAddStatesFromChildren(true);
        inputContainer.setGravity(Gravity.CENTER_VERTICAL);

        // The height comes from readAttributes: either the styled value or the 40dp or 113dp
        // default, chosen by multiLine.
        LayoutParams containerParameters = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                this.containerHeight);

        inputContainer.setLayoutParams(containerParameters);
        // Must run after inputContainer is assigned, because it sets the background on it.
        createStrokeBackground();

        addView(inputContainer);
    }

    private void createStrokeBackground()
    {
        strokeDrawable = new GradientDrawable();

        // Attaching the drawable before configuring it works because the same instance is changed
        // afterwards.
        inputContainer.setBackground(strokeDrawable);
        strokeDrawable.setShape(GradientDrawable.RECTANGLE);

        strokeDrawable.setColor(getResources().getColor(R.color.findair_white));
        // This initial light stroke matches the unfocused, empty case in updateStrokeColor.
        setBackgroundStrokeColor(getResources().getColor(R.color.neutral_50));
    }

    private void createLeadingIcon()
    {
        leadingIcon = new AppCompatImageView(getContext());

        LayoutParams leadingParameters = new LayoutParams(iconBoxSize, iconBoxSize);
        leadingParameters.setMarginStart(iconMargin);

        leadingIcon.setLayoutParams(leadingParameters);
        leadingIcon.setPadding(0, 0, 0, 0);
        leadingIcon.setBackground(null);

        inputContainer.addView(leadingIcon);

        // Multi-line fields never show a leading icon, and 0 is the default when the attribute is
        // absent.
        if (this.multiLine || this.leadingIconRes == 0)
        {
            hideLeadingIcon();
        }
        else
        {
            setLeadingIcon(this.leadingIconRes);
        }
    }

    private void createEditText()
    {
        editText = new AppCompatEditText(getContext());

        // A WRAP_CONTENT width with weight 1 lets the EditText take the space left between the two
        // icon boxes.
        LayoutParams editParameters = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT,
                1F);

        editParameters.setMarginStart(iconMargin);
        editParameters.setMarginEnd(iconMargin);
        editText.setLayoutParams(editParameters);
        // Top gravity makes multi-line text start at the top of the taller box instead of in its
        // middle.
        editText.setGravity(this.multiLine ? Gravity.TOP : Gravity.CENTER_VERTICAL);
        // Removes the EditText's own background so that only the container's stroke frames the
        // input.
        editText.setBackgroundDrawable(null);
        editText.setInputType(this.inputType);
        // setTextSize(float) takes scaled pixels, matching the sp unit of editTextSize.
        editText.setTextSize(editTextSize);
        editText.setTypeface(ResourcesCompat.getFont(getContext(), R.font.metropolis_medium));

        // A null hint from the attributes leaves the field without a hint.
        setHint(this.hint);

        // Focus changes recolor the shared stroke; updateStrokeColor decides which color wins.
        editText.setOnFocusChangeListener(
                (v, hasFocus) -> updateStrokeColor(v, hasFocus));

        inputContainer.addView(editText);
    }

    private void createTrailingIcon()
    {
        trailingIcon = new AppCompatImageView(getContext());

        LayoutParams trailParameters = new LayoutParams(iconBoxSize, iconBoxSize);
        trailParameters.setMarginEnd(iconMargin);

        trailingIcon.setLayoutParams(trailParameters);
        trailingIcon.setPadding(0, 0, 0, 0);
        trailingIcon.setBackground(null);
        // The color filter stays on the view, so it tints whichever icon is loaded later.
        trailingIcon.setColorFilter(getResources().getColor(R.color.findair_black));

        inputContainer.addView(trailingIcon);

        // Multi-line fields skip the mode switch entirely.
        if (this.multiLine)
        {
            hideTrailingIcon();

            return;
        }
        // A mode value other than -1, 0 or 1 matches no case, so the icon view stays visible and
        // empty with no click handler, still taking up its 24dp box.
        switch (this.trailingMode)
        {
            case modePassword:
                showPasswordIcon();

                break;
            case modeClear:
                showClearIcon();

                break;
            case modeNone:
                hideTrailingIcon();

                break;
        }
    }

    private void createBottomContainer()
    {
        bottomContainer = new LinearLayoutCompat(getContext());

        LayoutParams bottomParameters = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        bottomContainer.setLayoutParams(bottomParameters);
        addView(bottomContainer);
    }

    private void createErrorView()
    {
        errorView = new AppCompatTextView(getContext());

        // Zero width with weights 4 and 1 splits the bottom row, giving the error four fifths of
        // the width and the counter one fifth.
        LayoutParams errorParameters = new LayoutParams(0, LayoutParams.MATCH_PARENT, 4F);

        errorView.setLayoutParams(errorParameters);
        errorView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        errorView.setTextColor(getResources().getColor(R.color.findair_red));
        errorView.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
        errorView.setTextSize(helperTextSize);
        errorView.setTypeface(ResourcesCompat.getFont(getContext(), R.font.metropolis_regular));
        // Stays hidden until setError passes a non-empty message.
        errorView.setVisibility(GONE);

        bottomContainer.addView(errorView);
    }

    private void createCounterView()
    {
        counterView = new AppCompatTextView(getContext());

        LayoutParams counterParameters = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1F);

        counterView.setLayoutParams(counterParameters);
        counterView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        counterView.setTextColor(getResources().getColor(R.color.neutral_500));
        counterView.setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
        counterView.setTextSize(helperTextSize);
        counterView.setMaxLines(1);
        counterView.setTypeface(ResourcesCompat.getFont(getContext(), R.font.metropolis_regular));
        // This first call shows 0/limit before any typing.
        updateCounter();

        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Recomputes on every edit, including those made by setText and clearText.
                updateCounter();
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        // A limit of 0 hides the counter; any other value, negative ones included, shows it.
        counterView.setVisibility((this.characterLimit == 0) ? GONE : VISIBLE);

        bottomContainer.addView(counterView);
    }
    //  ---------------|------------------

    // ---------- SHOW/HIDE ICONS, SHOW/HIDE & TOGGLE PASSWORD, CLEAR TEXT ----------
    /**
     * Removes the leading icon from the input field.
     */
    public void hideLeadingIcon()
    {
        // Resource 0 clears the image.
        leadingIcon.setImageResource(0);
        leadingIcon.setVisibility(GONE);
    }

    /**
     * Removes the trailing icon from the input field and its click handling.
     */
    public void hideTrailingIcon()
    {
        trailingIcon.setBackgroundResource(0);
        trailingIcon.setVisibility(GONE);
        // Removing the listener stops the hidden icon from reacting to clicks in whichever mode
        // had set one.
        trailingIcon.setOnClickListener(null);
    }

    /**
     * Shows the clear icon (X) and enables clearing the input text when clicked.
     */
    public void showClearIcon()
    {
        // Does nothing for multi-line fields, in line with createTrailingIcon.
        if (this.multiLine)
        {
            return;
        }

        trailingIcon.setImageDrawable(loadIconDrawable(clearIconRes));
        trailingIcon.setVisibility(VISIBLE);
        trailingIcon.setOnClickListener(this::clearText);
    }

    /**
     * Shows the default "show/hide password" icon, masks the input and enables toggling visibility.
     */
    public void showPasswordIcon()
    {
        if (this.multiLine)
        {
            return;
        }

        trailingIcon.setImageDrawable(loadIconDrawable(showPasswordIconRes));
        trailingIcon.setVisibility(VISIBLE);
        // Resets to the masked state whatever earlier toggles did, so calling this again masks the
        // input again.
        passwordVisible = true;

        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        trailingIcon.setOnClickListener(this::togglePasswordVisibility);
    }

    /**
     * Toggles the password visibility state of the input field.
     *
     * @param view The view that was clicked.
     */
    private void togglePasswordVisibility(View view)
    {
        // Saved and restored because changing the transformation method sets the displayed text
        // again, which can move the cursor.
        int cursorPosition = editText.getSelectionStart();
        // Example: while masked (passwordVisible true), a click switches to plain text, flips the
        // flag to false and shows the hide icon; the next click masks the input again and shows
        // the show icon.
        editText.setTransformationMethod(
                passwordVisible
                        ? HideReturnsTransformationMethod.getInstance()
                        : PasswordTransformationMethod.getInstance());
        editText.setSelection(cursorPosition);
        passwordVisible = !passwordVisible;
        // The drawable is decoded again on every toggle.
        trailingIcon.setImageDrawable(
                passwordVisible
                        ? loadIconDrawable(showPasswordIconRes)
                        : loadIconDrawable(hidePasswordIconRes));
    }

    /**
     * Clears the input field's text when the clear icon is clicked.
     *
     * @param view The view that was clicked.
     */
    private void clearText(View view)
    {
        Editable text = editText.getText();

        if (text != null)
        {
            // Clearing the Editable fires the text watchers, so the counter drops to 0/limit;
            // focus is then requested so the user can type again.
            text.clear();
            editText.requestFocus();
        }
    }
    //  ---------------|-----------------------------------------------|-----------------------

    // ---------- SETTERS & EDITTEXT METHODS ----------
    /**
     * Returns the text of the input field.
     *
     * @return The text of the input field.
     */
    public Editable getText()
    {
        // Returns the live Editable, so changes made to it go straight into the field.
        return editText.getText();
    }

    /**
     * Sets the character limit.
     * If the input text exceeds the character limit, the counter text will be red.
     * Pass 0 to disable.
     *
     * @param maxChars The maximum number of characters allowed in the input field.
     */
    public void setCharacterLimitCounter(int maxChars)
    {
        // Example: with a limit of 10 and 12 characters typed, the counter shows 12/10 in red.
        this.characterLimit = maxChars;
        counterView.setVisibility((maxChars != 0) ? VISIBLE : GONE);
        updateCounter();
    }

    /**
     * Sets a text to appear below this field in error state. Error state can be
     * disabled if null is set to this method.
     *
     * @param errorText the error message
     */
    public void setError(String errorText)
    {
        // Any non-null text, including an empty one, enters the error state. Null clears it; an
        // empty string gives a red stroke and red text with no message shown; a non-empty string
        // also shows the message.
        hasError = errorText != null;

        if (errorText != null)
        {
            errorView.setVisibility(errorText.isEmpty() ? GONE : VISIBLE);
        }
        else
        {
            errorView.setVisibility(GONE);
        }

        errorView.setText(errorText);

        if (hasError)
        {
            setBackgroundStrokeColor(getResources().getColor(R.color.findair_red));
            editText.setTextColor(getResources().getColor(R.color.findair_red));
        }
        else
        {
            // Leaving the error state applies updateStrokeColor's rules directly, because no focus
            // event will fire to do it.
            editText.setTextColor(getResources().getColor(R.color.findair_black));

            if (editText.hasFocus())
            {
                setBackgroundStrokeColor(getResources().getColor(R.color.findair_blue));
            }
            else
            {
                setBackgroundStrokeColor(getResources().getColor(
                        (getEditTextLength() != 0) ? R.color.neutral_500 : R.color.neutral_50));
            }
        }
    }

    /**
     * Sets the hint for the input field.
     *
     * @param hint The hint for the input field.
     */
    public void setHint(String hint)
    {
        editText.setHint(hint);
    }

    /**
     * Sets the hint for the input field.
     *
     * @param id
     *         The string resource ID of the hint for the input field.
     */
    public void setHint(int id)
    {
        // getString throws Resources.NotFoundException for an unknown id.
        String stringHint = getResources().getString(id);
        editText.setHint(stringHint);
    }

    /**
     * Sets the input type for the input field.
     *
     * @param inputType The input type for the input field.
     */
    public void setInputType(int inputType)
    {
        this.multiLine = ((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        // Resets the height to the 40dp or 113dp default, replacing any height set in XML.
        this.containerHeight = this.multiLine ? multiLineHeight : singleLineHeight;

        LayoutParams containerParameters = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                this.containerHeight);

        inputContainer.setLayoutParams(containerParameters);

        editText.setInputType(inputType);
        editText.setGravity(this.multiLine ? Gravity.TOP : Gravity.CENTER_VERTICAL);

        // This only hides the icons; switching back to single-line leaves them hidden until
        // setLeadingIcon, showClearIcon or showPasswordIcon is called.
        if (this.multiLine)
        {
            hideLeadingIcon();
            hideTrailingIcon();
        }
    }

    /**
     * Sets the leading icon for the input field.
     *
     * @param resId The drawable resource ID of the leading icon.
     */
    public void setLeadingIcon(int resId)
    {
        // Ignored for multi-line fields.
        if (this.multiLine)
        {
            return;
        }

        leadingIcon.setImageDrawable(loadIconDrawable(resId));
        leadingIcon.setVisibility(VISIBLE);
    }

    /**
     * Sets the text of the input field.
     *
     * @param text The text to set.
     */
    public void setText(String text)
    {
        // Fires the text watchers, so the counter updates.
        editText.setText(text);
    }

    /**
     * Adds a TextWatcher to the EditText.
     *
     * @param textWatcher The TextWatcher to add.
     */
    public void addTextWatcher(TextWatcher textWatcher)
    {
        // Runs in addition to the internal counter watcher added in createCounterView.
        editText.addTextChangedListener(textWatcher);
    }

    /**
     * Updates the background stroke color of the input field based on focus and error state.
     *
     * @param v The view that changed focus.
     * @param hasFocus True if the view has focus, otherwise false.
     *
     */
    private void updateStrokeColor(View v, boolean hasFocus)
    {
        // Error keeps the stroke red whatever the focus; otherwise a focused field is blue, an
        // unfocused field with text uses neutral_500, and an unfocused empty field uses the
        // neutral_50 set at creation.
        if (hasError)
        {
            setBackgroundStrokeColor(getResources().getColor(R.color.findair_red));

            return;
        }

        if (hasFocus)
        {
            setBackgroundStrokeColor(getResources().getColor(R.color.findair_blue));
        }
        else
        {
            if (getEditTextLength() != 0)
            {
                setBackgroundStrokeColor(getResources().getColor(R.color.neutral_500));
            }
            else
            {
                setBackgroundStrokeColor(getResources().getColor(R.color.neutral_50));
            }
        }
    }
    //  ---------------|------------------
}

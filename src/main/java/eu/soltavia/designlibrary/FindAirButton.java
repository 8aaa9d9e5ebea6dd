/*
 * Custom button that paints its own rounded GradientDrawable background, places an optional icon
 * beside its centered single-line text, and plays one of three touch animations. readAttributes
 * copies XML attributes into fields, then builds the background, padding, text style, icon and
 * animators in that order. Touch events start press and release ValueAnimators whose listeners
 * only store the animated color, scale or offset and invalidate; onDraw applies the stored value
 * and recomputes the icon bounds. Zero is the not-set value for colors, border width, icon
 * resource and tint.
 */
package eu.soltavia.designlibrary;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import eu.soltavia.R;

import styles.FindAirStyleables;

public class FindAirButton extends androidx.appcompat.widget.AppCompatButton {
    private final int reservedInt = 0;
    /**
     * These dp sizes are converted in field initializers, which run after the superclass
     * constructor returns, so resources are already available.
     */
    private final int iconPadding = dpToPx(12);
    private final int horizontalPadding = dpToPx(12);
    private final int verticalPadding = dpToPx(8);
    private final int iconSize = dpToPx(16);
    private final int whiteColor = getContext().getResources().getColor(R.color.findair_white);
    private final int textAlignment = View.TEXT_ALIGNMENT_CENTER;
    private final int defaultColor = getContext().getResources().getColor(R.color.findair_blue);
    private GradientDrawable backgroundDrawable;
    private int baseColor;
    private int currentColor;
    private int pressedColor;
    private int borderWidth;
    private int borderColor;
    private int cornerRadius;
    private int textSize;
    private int animationType;
    private float pressedScale;
    private float scale = 1;
    private float shakeDistance;
    private float translationX = 0;
    private ValueAnimator pressAnimator;
    private ValueAnimator releaseAnimator;
    private Drawable iconDrawable;
    private int iconResId;
    private int iconPosition;
    private int iconTintColor = 0;
    public FindAirButton(@NonNull Context context) {
        super(context, null, android.R.attr.buttonStyle);
        readAttributes(null);
    }

    /**
     * Lowers the HSV value by 0.2, clamped to [0, 1], to get the pressed shade: value 0.9 becomes
     * 0.7, and 0.1 becomes 0, which is black. HSVToColor returns an opaque color, so input alpha
     * is dropped; color 0 comes back unchanged.
     */
    private int darken(int color) {
        if (color != reservedInt) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            hsv[2] = Math.max(0f, hsv[2] - 0.2f);
            hsv[2] = Math.min(1f, hsv[2]);
            color = Color.HSVToColor(hsv);
        }
        return color;
    }

    /**
     * Rounds to the nearest pixel: 12 dp at density 2.625 is 31.5, which gives 32.
     */
    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    private void readAttributes(@Nullable AttributeSet attrs) {
        // The numeric indices are positions in the FindAirStyleables.FindAirButton array; the
        // TypedArray must be recycled, hence the finally block.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, FindAirStyleables.FindAirButton);

        try {
            // textSize goes to setTextSize(float), so it is in sp, while cornerRadius and
            // borderWidth are dp converted later. shakeDistance is used as pixels of translation,
            // and animationType -1 means no animation.
            textSize = typedArray.getInt(9, 16);
            animationType = typedArray.getInt(0, -1);
            pressedScale = typedArray.getFloat(7, 0.95f);
            shakeDistance = typedArray.getFloat(8, 10);
            baseColor = currentColor = typedArray.getColor(4, defaultColor);
            pressedColor = darken(currentColor);
            iconResId = typedArray.getResourceId(2, 0);
            iconPosition = typedArray.getInt(3, 0);
            borderWidth = typedArray.getInt(6, 0);
            borderColor = typedArray.getColor(5, whiteColor);
            cornerRadius = typedArray.getInt(1, 4);
        } finally {
            typedArray.recycle();
        }

        // Order matters: the background must exist before the radius and border setters touch it,
        // and setupAnimations reads the colors and scale set above.
        setupBackground();
        // Removes the style's state list animator so its press effect does not run alongside the
        // custom animations.
        setStateListAnimator(null);
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        setupText();
        setupIcon();
        setupAnimations();
    }

    private void updateColor(ValueAnimator animation) {
        currentColor = (int) animation.getAnimatedValue();
        invalidate();
    }

    /**
     * Measures the text as displayed, after the transformation method (such as caps) is applied.
     * When onPreDraw returns true, the width is capped at the layout's ellipsized width, so
     * truncated text counts only its visible part.
     */
    private int getTextWidth() {
        String buttonText = getText().toString();
        TransformationMethod transformationMethod = getTransformationMethod();
        if (transformationMethod != null) {
            buttonText = transformationMethod.getTransformation(buttonText, this).toString();
        }

        if (onPreDraw()) {
            return Math.min((int) getPaint().measureText(buttonText), getLayout().getEllipsizedWidth());
        }

        return (int) getPaint().measureText(buttonText);
    }

    private void updateScale(ValueAnimator animation) {
        scale = (float) animation.getAnimatedValue();
        invalidate();
    }

    private void updateTranslation(ValueAnimator animation) {
        translationX = (float) animation.getAnimatedValue();
        invalidate();
    }

    private void setupBackground() {
        backgroundDrawable = new GradientDrawable();
        setBackground(backgroundDrawable);
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        setBackgroundDrawableRadius(cornerRadius);
        setBackgroundDrawableColorOnly(currentColor);
        if (borderWidth != reservedInt) {
            setBorder(borderWidth, borderColor);
        }
    }

    /**
     * decodeResource returns null for non-bitmap resources such as vectors. Those fall back to
     * AppCompatResources and keep their intrinsic size, while bitmaps are scaled to a 16 dp
     * square. setCompoundDrawables uses the drawable's own bounds, and updateIconBounds sets them
     * later.
     */
    private void setupIcon() {
        if (iconResId != reservedInt) {
            Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), iconResId);
            if (bitmap != null) {
                bitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true);
                iconDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
            } else {
                iconDrawable = AppCompatResources.getDrawable(getContext(), iconResId);
            }
            setCompoundDrawablePadding(iconPadding);
        } else {
            iconDrawable = null;
        }
    }

    private void setupText() {
        setTypeface(ResourcesCompat.getFont(getContext(), R.font.metropolis_semi_bold));
        setTextAlignment(textAlignment);
        setAllCaps(false);
        setTextSize(textSize);
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * The animators capture colors and scale when built, so they must be rebuilt when those
     * change. Swipe blends from the current color to the darkened one in 250 ms, and squeeze
     * scales from the current scale to pressedScale. Shake plays 0, d, -d, 0 in 150 ms and repeats
     * once, 300 ms in all, and builds no release animator.
     */
    private void setupAnimations() {
        switch (animationType) {
            case 0: // swipe
                ValueAnimator.AnimatorUpdateListener onSwipeUpdateColor = animation -> updateColor(animation);
                pressAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), currentColor, pressedColor);
                pressAnimator.setDuration(250).addUpdateListener(onSwipeUpdateColor);
                releaseAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), pressedColor, currentColor);
                releaseAnimator.setDuration(250).addUpdateListener(onSwipeUpdateColor);
                break;

            case 1: // squeeze
                ValueAnimator.AnimatorUpdateListener onSqueezeUpdateScale = animation -> updateScale(animation);
                pressAnimator = ValueAnimator.ofFloat(scale, pressedScale);
                pressAnimator.setDuration(250).addUpdateListener(onSqueezeUpdateScale);
                releaseAnimator = ValueAnimator.ofFloat(pressedScale, scale);
                releaseAnimator.setDuration(250).addUpdateListener(onSqueezeUpdateScale);
                break;

            case 2: // shake
                ValueAnimator.AnimatorUpdateListener onShakeUpdateTranslation = animation -> updateTranslation(animation);
                pressAnimator = ValueAnimator.ofFloat(0, shakeDistance, -shakeDistance, 0);
                pressAnimator.setDuration(150).setRepeatCount(1);
                pressAnimator.addUpdateListener(onShakeUpdateTranslation);
                break;

            default:
                break;
        }
    }

    private void updateIconBounds() {
        if (iconDrawable != null) {
            // Compound drawables sit at the padded edge, so shifting by half the leftover width
            // moves the icon inward next to the centered text. Example: width 300, text 100,
            // paddings of 20 each, icon 40 and icon padding 20 leave 100, so a left icon moves 50
            // right and a right icon 50 left.
            int remainingWidth = getMeasuredWidth() - getTextWidth() - ViewCompat.getPaddingStart(this) - iconDrawable.getIntrinsicWidth() - iconPadding - ViewCompat.getPaddingEnd(this);
            int translationX = remainingWidth / 2;
            if (iconPosition == 1) {
                translationX = -translationX;
            }
            iconDrawable.setBounds(translationX, 0, translationX + iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
            if (iconTintColor != reservedInt) {
                DrawableCompat.setTint(iconDrawable, getResources().getColor(iconTintColor));
            }
            // Absolute left and right slots are used; iconPosition values other than 0 and 1 leave
            // the current compound drawables in place.
            if (iconPosition == 1) {
                setCompoundDrawables(null, null, iconDrawable, null);
            } else if (iconPosition == 0) {
                setCompoundDrawables(iconDrawable, null, null, null);
            }
        } else {
            setCompoundDrawables(null, null, null, null);
        }
    }

    private void setBackgroundDrawableColorOnly(int color) {
        currentColor = color;
        backgroundDrawable.setColor(color);
    }

    public Drawable getButtonIcon() {
        // A right-side icon (position 1) sits in the end slot of the compound drawables
        return getCompoundDrawables()[iconPosition == 1 ? 2 : iconPosition];
    }

    /**
     * width is in dp; the stroke goes on the background drawable, so this works only after
     * setupBackground has run.
     */
    public void setBorder(int width, int color) {
        borderColor = color;
        borderWidth = width;
        backgroundDrawable.setStroke(dpToPx(width), color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Recomputed on every draw so the icon follows text and size changes; the switch then
        // applies whatever value the running animator last stored.
        updateIconBounds();
        switch (animationType) {
            case 0: // swipe
                setBackgroundDrawableColorOnly(currentColor);
                break;

            case 1: // squeeze
                setScaleX(scale);
                setScaleY(scale);
                break;

            case 2: // shake
                setTranslationX(translationX);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateIconBounds();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateIconBounds();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Normal click handling runs first and its result is ignored; returning true makes this
        // view consume every touch sequence, even when it is disabled or has no animation.
        super.onTouchEvent(event);
        if (isEnabled() && animationType != -1) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (animationType != 2) {
                    // Ending the release animator snaps it to its final value, so it cannot
                    // overwrite the press animator's updates. Shake has no release animator and
                    // simply replays on each press.
                    releaseAnimator.end();
                }
                pressAnimator.start();
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (animationType != 2) {
                    pressAnimator.end();
                    releaseAnimator.start();
                }
            }
        }
        return true;
    }

    /**
     * -1 makes onTouchEvent skip the animators entirely; any other value rebuilds them through
     * setupAnimations.
     */
    public void setAnimation(int animationType) {
        this.animationType = animationType;
        if (animationType != -1) {
            setupAnimations();
        }
    }

    public void setBackgroundDrawableColor(int color) {
        // Ending the animators fires one last update with their old end values, which is why the
        // new color is applied only afterwards. Swipe animators are then rebuilt because they
        // still hold the old colors.
        if (releaseAnimator != null && pressAnimator != null) {
            pressAnimator.end();
            releaseAnimator.end();
        }
        setBackgroundDrawableColorOnly(color);
        baseColor = color;
        pressedColor = darken(color);
        if (animationType == 0) {
            setupAnimations();
        }
    }

    public void setBackgroundDrawableRadius(int radius) {
        cornerRadius = radius;
        backgroundDrawable.setCornerRadius(dpToPx(radius));
    }

    /**
     * Always resets the icon to the left side; resId 0 removes it.
     */
    public void setButtonIcon(int resId) {
        iconResId = resId;
        iconPosition = 0;
        setupIcon();
        updateIconBounds();
    }

    /**
     * Takes a color resource id, not a color; updateIconBounds resolves it on its next run.
     */
    public void setButtonIconTintColor(int color) {
        iconTintColor = color;
        updateIconBounds();
    }

    /**
     * Enabling restores baseColor and drops any pressed shade; disabling paints gray unless the
     * current color is 0.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            setBackgroundDrawableColorOnly(baseColor);
        } else if (currentColor != reservedInt) {
            setBackgroundDrawableColorOnly(Color.GRAY);
        }
    }

    public FindAirButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, android.R.attr.buttonStyle);
        readAttributes(attrs);
    }
}

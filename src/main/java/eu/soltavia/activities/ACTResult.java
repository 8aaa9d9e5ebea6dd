/*
 * Shows a score screen, such as the one ACTSurvey opens after its last question. onCreate reads
 * the integer "result" extra, picks one of four title, subtitle and description sets by score
 * band, and starts several animators at once. Their update listeners drive the helper methods,
 * which shrink and fade in the title, fade in the description, count the score text up, and blend
 * the gradient backgrounds of the three icons and the score view while tinting the screen
 * background. The view fields are shared by these listeners, so onCreate assigns them before any
 * animator starts. Closing broadcasts a refresh request within the app and then goes back.
 */
package eu.soltavia.activities;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eu.soltavia.R;
import eu.soltavia.utils.ViewUtils;

public class ACTResult extends AppCompatActivity {

    private TextView titleView;
    /**
     * Recoloured together with icon2, icon3 and resultView on every frame of the colour animator.
     */
    private View icon4;
    private View icon3;
    private View icon2;
    private TextView resultView;
    /**
     * Full-screen backdrop, tinted with a translucent copy of the blended top colour.
     */
    private View background;

    /**
     * Driven by a 0..1 float animator: text size falls linearly from 500sp to 40sp while alpha
     * follows progress^10, so the title stays nearly invisible until late. At progress 0.5 it is
     * 270sp with alpha about 0.001; at 0.9 it is 86sp with alpha about 0.35.
     */
    private void updateTitleSize(ValueAnimator anim) {
        float progress = (float) anim.getAnimatedValue();

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 500 - 460 * progress);
        titleView.setAlpha((float) Math.pow(progress, 10));
    }

    /**
     * Same steep progress^10 fade as the title, so both appear together near the end of their
     * one-second animators; the animated value must be a Float.
     */
    private static void updateViewAlpha(View view, ValueAnimator anim) {
        view.setAlpha((float) Math.pow((float) anim.getAnimatedValue(), 10));
    }

    /**
     * Two-phase colour sweep over an int progress. Below 50 it blends from the donut-from gradient
     * to the donut-to gradient at progress*2 percent; from 50 on it blends donut-to toward the
     * result gradient at (progress-50)*2 percent. The animator's end value, (result-5)*5, sets how
     * far the sweep gets: 25 ends at 100 (full result colours), 15 stops at 50 (donut-to colours),
     * 10 stops at 25 (halfway through phase one).
     */
    private void updateIconColors(
            int donutFromTop,
            int donutFromBottom,
            int donutToTop,
            int donutToBottom,
            int resultFromTop,
            int resultFromBottom,
            ValueAnimator anim) {

        // ofInt animators deliver Integer values; a float animator here would fail the cast with
        // ClassCastException.
        int progress = (int) anim.getAnimatedValue();

        if (progress < 50) {
            applyGradientBackground(icon2, donutFromTop, donutFromBottom, donutToTop, donutToBottom, progress * 2);
            applyGradientBackground(icon3, donutFromTop, donutFromBottom, donutToTop, donutToBottom, progress * 2);
            applyGradientBackground(resultView, donutFromTop, donutFromBottom, donutToTop, donutToBottom, progress * 2);
            applyGradientBackground(icon4, donutFromTop, donutFromBottom, donutToTop, donutToBottom, progress * 2);
        } else {
            applyGradientBackground(icon2, donutToTop, donutToBottom, resultFromTop, resultFromBottom, (progress - 50) * 2);
            applyGradientBackground(icon3, donutToTop, donutToBottom, resultFromTop, resultFromBottom, (progress - 50) * 2);
            applyGradientBackground(resultView, donutToTop, donutToBottom, resultFromTop, resultFromBottom, (progress - 50) * 2);
            applyGradientBackground(icon4, donutToTop, donutToBottom, resultFromTop, resultFromBottom, (progress - 50) * 2);
        }
    }

    /**
     * Shows the current animated integer, so the text counts up from 0 to the score over the
     * animator's duration.
     */
    private void updateScoreText(ValueAnimator animator) {
        int score = (int) animator.getAnimatedValue();
        resultView.setText(String.valueOf(score));
    }

    private void onCloseClicked(View view) {
        // Inform that journal should refresh intent
        Intent intent = new Intent("eu.soltavia.ACTION_REFRESH_JOURNAL_HISTORY");
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        // Leaves through the back dispatcher rather than calling finish(), so registered back
        // callbacks and the default back behaviour apply.
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Linearly interpolates each RGB channel of the top and bottom colours by progress percent,
     * then applies a rounded two-stop gradient. Each channel moves from its from-value toward its
     * to-value by |from-to|*progress/100, truncated by integer division. For example, red 255 to
     * 229 at progress 50 gives 255 - 26*50/100 = 242. Progress 0 returns the from colours and 100
     * the to colours.
     */
    public void applyGradientBackground(
            View view,
            int fromTop,
            int fromBottom,
            int toTop,
            int toBottom,
            int progress) {

        int startRTop;
        // The sign test only picks the direction; each branch pair equals from + (to - from) *
        // progress / 100.
        if (Color.red(fromTop) <= Color.red(toTop)) {
            startRTop = Color.red(fromTop) + Math.abs(Color.red(fromTop) - Color.red(toTop)) * progress / 100;
        } else {
            startRTop = Color.red(fromTop) - Math.abs(Color.red(fromTop) - Color.red(toTop)) * progress / 100;
        }

        int startBTop;
        if (Color.blue(fromTop) <= Color.blue(toTop)) {
            startBTop = Color.blue(fromTop) + Math.abs(Color.blue(fromTop) - Color.blue(toTop)) * progress / 100;
        } else {
            startBTop = Color.blue(fromTop) - Math.abs(Color.blue(fromTop) - Color.blue(toTop)) * progress / 100;
        }
        int startGTop;
        if (Color.green(fromTop) <= Color.green(toTop)) {
            startGTop = Color.green(fromTop) + Math.abs(Color.green(fromTop) - Color.green(toTop)) * progress / 100;
        } else {
            startGTop = Color.green(fromTop) - Math.abs(Color.green(fromTop) - Color.green(toTop)) * progress / 100;
        }
        // Color.rgb makes the blended colour opaque, dropping any alpha in the inputs.
        int finalColorTop = Color.rgb(startRTop, startGTop, startBTop);

        int startRBottom;
        if (Color.red(fromBottom) <= Color.red(toBottom)) {
            startRBottom = Color.red(fromBottom) + Math.abs(Color.red(fromBottom) - Color.red(toBottom)) * progress / 100;
        } else {
            startRBottom = Color.red(fromBottom) - Math.abs(Color.red(fromBottom) - Color.red(toBottom)) * progress / 100;
        }

        int startBBottom;
        if (Color.blue(fromBottom) <= Color.blue(toBottom)) {
            startBBottom = Color.blue(fromBottom) + Math.abs(Color.blue(fromBottom) - Color.blue(toBottom)) * progress / 100;
        } else {
            startBBottom = Color.blue(fromBottom) - Math.abs(Color.blue(fromBottom) - Color.blue(toBottom)) * progress / 100;
        }
        int startGBottom;
        if (Color.green(fromBottom) <= Color.green(toBottom)) {
            startGBottom = Color.green(fromBottom) + Math.abs(Color.green(fromBottom) - Color.green(toBottom)) * progress / 100;
        } else {
            startGBottom = Color.green(fromBottom) - Math.abs(Color.green(fromBottom) - Color.green(toBottom)) * progress / 100;
        }
        int finalColorBottom = Color.rgb(startRBottom, startGBottom, startBBottom);

        // Two-stop gradient laid along the bottom-to-top axis from the two blended colours.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{finalColorTop, finalColorBottom});
        gradient.setShape(GradientDrawable.RECTANGLE);
        // A radius this large rounds the ends fully, giving a pill or circle shape.
        gradient.setCornerRadius(2000);
        view.setBackground(gradient);

        // Tints the backdrop with the blended top colour at alpha 50 of 255. All four calls in one
        // frame use the same colours, so the repeated calls leave the same tint.
        background.setBackgroundColor(Color.argb(50, startRTop, startGTop, startBTop));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // EdgeToEdge.enable runs before super.onCreate, and the no-title feature is requested
        // before setContentView, which the window requires.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_act_result);

        // Pushes the score block below the status bar by turning its top inset into a top margin;
        // the insets are returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.act_result_score_layout), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insetsCompat) {
                Insets insets = insetsCompat.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                layoutParams.topMargin = insets.top;
                view.setLayoutParams(layoutParams);
                return insetsCompat;
            }
        });

        // Keeps the close button 16dp above the bottom system bars by adding their inset to its
        // margin.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.close), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insetsCompat) {
                Insets insets = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                layoutParams.bottomMargin = insets.bottom + ViewUtils.dpToPx(ACTResult.this, 16);
                view.setLayoutParams(layoutParams);
                return insetsCompat;
            }
        });

        View descriptionView = findViewById(R.id.description_view);
        // Same scheme as the close button, but 80dp above the bottom inset.
        ViewCompat.setOnApplyWindowInsetsListener(descriptionView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insetsCompat) {
                Insets insets = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                layoutParams.bottomMargin = insets.bottom + ViewUtils.dpToPx(ACTResult.this, 80);
                view.setLayoutParams(layoutParams);
                return insetsCompat;
            }
        });

        titleView = findViewById(R.id.title);
        TextView subtitleView = findViewById(R.id.subtitle);
        TextView descriptionTextView = findViewById(R.id.description);
        background = findViewById(R.id.background);
        icon4 = findViewById(R.id.iv4);
        icon3 = findViewById(R.id.iv3);
        icon2 = findViewById(R.id.iv2);
        resultView = findViewById(R.id.result);

        // Lets the description text scroll inside its own bounds when it overflows.
        descriptionTextView.setMovementMethod(new ScrollingMovementMethod());

        // Do title growing animation
        ValueAnimator titleGrowAnim = ValueAnimator.ofFloat(0f, 1f);
        titleGrowAnim.setDuration(1000);
        titleGrowAnim.addUpdateListener(this::updateTitleSize);
        titleGrowAnim.start();

        // Fade in description view
        ValueAnimator titleAppearingAnim = ValueAnimator.ofFloat(0f, 1f);
        titleAppearingAnim.setDuration(1000);
        // Fades the container found above, not descriptionTextView, on the same curve and second
        // as the title.
        titleAppearingAnim.addUpdateListener((ValueAnimator anim) -> updateViewAlpha(descriptionView, anim));
        titleAppearingAnim.start();
        // Zero deltas keep the view in place for the animation's one second.
        Animation transformAnim = new TranslateAnimation(0, 0, 0, 0);
        transformAnim.setDuration(1000);
        descriptionView.startAnimation(transformAnim);

        // Defaults to 5 when the extra is absent, which also gives the colour animator the range
        // 0..0.
        int result = getIntent().getIntExtra("result", 5);
        // Score bands: exactly 25, 20 to 24, 14 to 19, and below 14. A value above 25 matches none
        // and keeps the layout's own texts.
        if (result == 25) {
            titleView.setText(R.string.act_result_title_1);
            subtitleView.setText(R.string.act_result_subtitle_1);
            descriptionTextView.setText(R.string.act_result_description_1);
        } else if (result < 25 && result > 19) {
            titleView.setText(R.string.act_result_title_2);
            subtitleView.setText(R.string.act_result_subtitle_2);
            descriptionTextView.setText(R.string.act_result_description_2);
        } else if (result < 20 && result > 13) {
            titleView.setText(R.string.act_result_title_3);
            subtitleView.setText(R.string.act_result_subtitle_3);
            descriptionTextView.setText(R.string.act_result_description_3);
        } else if (result < 14) {
            titleView.setText(R.string.act_result_title_4);
            subtitleView.setText(R.string.act_result_subtitle_4);
            descriptionTextView.setText(R.string.act_result_description_4);
        }

        // Sets the final score at once; the score animator below then rewrites it frame by frame,
        // starting from 0.
        resultView.setText(String.valueOf(result));

        // Animate icons colors
        int donutFormTop = Color.rgb(255, 69, 205);
        int donutFormBottom = Color.rgb(255, 188, 112);
        int donutToTop = Color.rgb(229, 170, 92);
        int donutToBottom = Color.rgb(230, 198, 55);
        int resultFormTop = Color.rgb(38, 255, 147);
        int resultFormBottom = Color.rgb(118, 165, 255);
        // Maps the score to the sweep length: each point above 5 adds 5 progress units, so 25
        // reaches 100.
        int gradientScore = result - 5;
        ValueAnimator iconColorAnimator = ValueAnimator.ofInt(0, gradientScore * 5);
        // Runs for the same 3 seconds as the score count, so the colours and the number finish
        // together.
        iconColorAnimator.setDuration(3000);
        iconColorAnimator.addUpdateListener((ValueAnimator anim) -> updateIconColors(donutFormTop, donutFormBottom, donutToTop, donutToBottom, resultFormTop, resultFormBottom, anim));
        iconColorAnimator.start();

        // Animate score value
        ValueAnimator scoreAnimator = ValueAnimator.ofInt(0, result);
        scoreAnimator.setDuration(3000);
        scoreAnimator.addUpdateListener((ValueAnimator anim) -> updateScoreText(anim));
        scoreAnimator.start();

        findViewById(R.id.close).setOnClickListener(this::onCloseClicked);
    }

}

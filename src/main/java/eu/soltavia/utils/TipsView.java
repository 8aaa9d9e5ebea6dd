/*
 * Dismissible tip banner whose title, text, action visibility and id come from XML attributes.
 * When built, it loads the stored tip entries, and if the entry for its id is marked hidden, it
 * hides the banner and never wires the close button. Tapping close slides and fades the banner
 * out, collapses it afterwards, and writes the whole entry list back through TipsStore as JSON
 * with this tip marked hidden.
 */
package eu.soltavia.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.google.gson.Gson;

import eu.soltavia.R;
import eu.soltavia.data.TipsStore;
import eu.soltavia.model.TipsEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TipsView extends ConstraintLayout {

    TextView titleText;
    TextView subText;
    TextView actionText;
    Context context;
    LinearLayout actionButton;
    ImageView exitButton;
    /**
     * The stored entry with this view's id, or null when none matched; dismissTip replaces it by
     * its position in tips.
     */
    TipsEntity matchedTip = null;
    List<TipsEntity> tips = new ArrayList<>();

    public TipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.tips_view, this);

        LinearLayout layout = findViewById(R.id.layout);
        actionButton = findViewById(R.id.actionButton);
        actionText = findViewById(R.id.take_me_there);
        subText = findViewById(R.id.subText);
        titleText = findViewById(R.id.title);
        exitButton = findViewById(R.id.exit);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TipsView, 0,0);
        String tipId = a.getString(2);
        boolean showAction = a.getBoolean(0, false);
        String subTextString = a.getString(1);
        String title = a.getString(3);
        a.recycle();

        if(subTextString != null)
            subText.setText(subTextString);

        if(title != null)
            titleText.setText(title);

        if(!showAction)
            actionButton.setVisibility(GONE);

        // Only the id is mandatory; without it, construction throws NullPointerException with this
        // message.
        Objects.requireNonNull(tipId, "tipId field is required!");

        TipsStore tipsStore = TipsStore.getInstance(context);
        tips = tipsStore.getTips();

        // A null list from the store becomes an empty list, so dismissTip can still add to it.
        if(tips != null) {
            for(TipsEntity tip : tips) {
                if(tip.getId().equals(tipId)) {
                    matchedTip = tip;
                    if(!tip.isShouldAppear()) {
                        layout.setVisibility(GONE);
                        // Returning here skips the close listener, so a hidden banner has no
                        // dismiss handler.
                        return;
                    }
                    break;
                }
            }
        } else tips = new ArrayList<>();

        exitButton.setOnClickListener(view -> dismissTip(layout, tipId, tipsStore, view));
    }

    private void dismissTip(LinearLayout layout, String tipId, TipsStore tipsStore, View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        // Both animations last 400 ms with a circular ease-in: the banner moves 300 px right while
        // fading from 1 to 0.
        animatorSet.playTogether(
                Glider.glide(Skill.CircEaseIn, 400, ObjectAnimator.ofFloat(layout, "translationX", 0, 300)),
                Glider.glide(Skill.CircEaseIn, 400, ObjectAnimator.ofFloat(layout, "alpha", 1, 0))
        );
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Collapsing waits until the slide and fade have finished.
                ViewUtils.collapse(layout);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
        // A new hidden entry is added when no stored entry matched; a matched entry is replaced
        // by a hidden one. Each click while unmatched appends another
        // entry.
        if(matchedTip == null) {
            tips.add(new TipsEntity(tipId, false));
        } else {
            // indexOf finds matchedTip by identity, because TipsEntity does not override equals;
            // this works because matchedTip was taken from this same list.
            tips.set(tips.indexOf(matchedTip), new TipsEntity(tipId, false));
        }
        Gson gson = new Gson();
        // Saving starts right after the animation begins, without waiting for it, and stores the
        // full list each time.
        tipsStore.saveTips(gson.toJson(tips));
    }

    public void setActionButtonColor(int color) {
        actionText.setTextColor(color);
    }

    public void setActionButtonText(String text) {
        actionText.setText(text);
    }

    /**
     * The listener is set on the whole action container, not only on its text.
     */
    public void setOnActionButtonListener(OnClickListener listener) {
        actionButton.setOnClickListener(listener);
    }
}

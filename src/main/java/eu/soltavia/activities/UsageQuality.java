/*
 * Shows one of ten fixed explanation screens, chosen by the integer "quality" intent extra, each
 * made of a title, subtitle, body text and illustration. onCreate reads the extra, binds the four
 * views and calls showQuality once; the close control just goes back. A missing extra becomes -1,
 * which, like any value outside 0 to 9, matches no case and leaves the views as the layout defines
 * them.
 */
package eu.soltavia.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import eu.soltavia.R;

public class UsageQuality extends Activity {
    TextView titleView;
    TextView subtitleView;
    TextView textView;
    ImageView imageView;
    /**
     * Set once from the intent in onCreate before showQuality reads it; -1 when the extra is
     * absent.
     */
    int quality;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView; the fullscreen flag
        // hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage_quality);
        quality = getIntent().getIntExtra("quality", -1);
        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);
        textView = findViewById(R.id.text);
        imageView = findViewById(R.id.image);
        // The close control is a LinearLayout, not a button; tapping it acts like the system back
        // key.
        LinearLayout close = findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        showQuality();
    }

    void showQuality(){
        // Each case reads the string resources with its own number, so supporting a new value
        // needs three new strings and a new case here. Cases share drawables: 0 and 1 use
        // finh_question; 2, 3, 6 and 7 use finh_wrong; 4 uses finh_shake; 5 uses finh_correct; 8
        // and 9 use finh_toolate.
        switch (quality){
            case 0:
                titleView.setText(R.string.quality_title_0);
                subtitleView.setText(R.string.quality_subtitle_0);
                textView.setText(R.string.quality_text_0);
                // ContextCompat.getDrawable resolves the drawable against this activity's theme on
                // every API level.
                imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.finh_question));
                break;
            case 1:
                titleView.setText(R.string.quality_title_1);
                subtitleView.setText(R.string.quality_subtitle_1);
                textView.setText(R.string.quality_text_1);
                imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.finh_question));
                break;
            case 2:
                titleView.setText(R.string.quality_title_2);
                subtitleView.setText(R.string.quality_subtitle_2);
                textView.setText(R.string.quality_text_2);
                imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.finh_wrong));
                break;
            case 3:
                titleView.setText(R.string.quality_title_3);
                subtitleView.setText(R.string.quality_subtitle_3);
                textView.setText(R.string.quality_text_3);
                imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.finh_wrong));
                break;
            case 4:
                titleView.setText(R.string.quality_title_4);
                subtitleView.setText(R.string.quality_subtitle_4);
                textView.setText(R.string.quality_text_4);
                imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.finh_shake));
                break;
            case 5:
                titleView.setText(R.string.quality_title_5);
                subtitleView.setText(R.string.quality_subtitle_5);
                textView.setText(R.string.quality_text_5);
                imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.finh_correct));
                break;
            case 6:
                titleView.setText(R.string.quality_title_6);
                subtitleView.setText(R.string.quality_subtitle_6);
                textView.setText(R.string.quality_text_6);
                imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.finh_wrong));
                break;
            case 7:
                titleView.setText(R.string.quality_title_7);
                subtitleView.setText(R.string.quality_subtitle_7);
                textView.setText(R.string.quality_text_7);
                imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.finh_wrong));
                break;
            case 8:
                titleView.setText(R.string.quality_title_8);
                subtitleView.setText(R.string.quality_subtitle_8);
                textView.setText(R.string.quality_text_8);
                imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.finh_toolate));
                break;
            case 9:
                titleView.setText(R.string.quality_title_9);
                subtitleView.setText(R.string.quality_subtitle_9);
                textView.setText(R.string.quality_text_9);
                imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.finh_toolate));
                break;
        }
    }

}

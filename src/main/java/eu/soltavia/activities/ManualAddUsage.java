/*
 * Shows two tabs that switch one container between LongActingFragment and RescueFragment for
 * adding a usage by hand. The long-acting tab starts selected: onCreate places LongActingFragment
 * and makes the left label bold, matching what the listener's left-tab branch sets up. Each tab
 * click restyles both labels and the indicator, then replaces the container with a new fragment
 * instance, even when the tapped tab is already the selected one.
 */
package eu.soltavia.activities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import eu.soltavia.R;
import eu.soltavia.fragments.LongActingFragment;
import eu.soltavia.fragments.RescueFragment;

public class ManualAddUsage extends Activity
{
    TextView leftTab, rightTab;
    View tabIndicator;

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Window features must be requested before setContentView.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );
        setContentView( R.layout.activity_maual_add_usage );

        // Only the left label gets the bold font up front, which marks it as the starting tab.
        Typeface metropolisBold = ResourcesCompat.getFont( this, R.font.metropolis_bold_font );

        leftTab = findViewById( R.id.left );
        leftTab.setTypeface( metropolisBold );
        rightTab = findViewById( R.id.right );
        tabIndicator = findViewById( R.id.center );

        // Shows the long-acting fragment under the tag "longActing" before any tab is tapped.
        FragmentTransaction tr = getFragmentManager().beginTransaction();
        tr.replace(R.id.fragment, new LongActingFragment(), "longActing");
        tr.commit();

        View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any view other than leftTab is treated as the right tab; only these two labels
                // use this listener.
                if ( v == leftTab )
                {
                    rightTab.setTextColor( ContextCompat.getColor( ManualAddUsage.this,
                            R.color.findair_gray ) );
                    rightTab.setBackgroundColor( ContextCompat.getColor( ManualAddUsage.this,
                            R.color.findair_light_gray ) );
                    leftTab.setTextColor( ContextCompat.getColor( ManualAddUsage.this,
                            R.color.findair_white ) );
                    leftTab.setBackgroundColor( ContextCompat.getColor( ManualAddUsage.this,
                            R.color.findair_blue_dark ) );
                    // The indicator's rounded background changes with each tab: rounded_right for
                    // the left tab, rounded_left for the right.
                    tabIndicator.setBackground( ContextCompat.getDrawable(  ManualAddUsage.this,
                            R.drawable.rounded_right_25dp ) );
                    // setTypeface with BOLD adds bold to the current face, while Typeface.create
                    // with NORMAL clears it from the other label.
                    leftTab.setTypeface( leftTab.getTypeface(), Typeface.BOLD );
                    rightTab.setTypeface( Typeface.create( rightTab.getTypeface(), Typeface.NORMAL ) );

                    FragmentTransaction tr = getFragmentManager().beginTransaction();
                    // A new fragment replaces the current one, so state entered in the old
                    // fragment is dropped.
                    tr.replace(R.id.fragment, new LongActingFragment(), "longActing");
                    tr.commit();

                }
                else
                {
                    rightTab.setTextColor( ContextCompat.getColor( ManualAddUsage.this,
                            R.color.findair_white ) );
                    rightTab.setBackgroundColor( ContextCompat.getColor( ManualAddUsage.this,
                            R.color.findair_blue_dark ) );
                    leftTab.setTextColor( ContextCompat.getColor( ManualAddUsage.this,
                            R.color.findair_gray ) );
                    leftTab.setBackgroundColor( ContextCompat.getColor( ManualAddUsage.this,
                            R.color.findair_light_gray ) );
                    tabIndicator.setBackground( ContextCompat.getDrawable(  ManualAddUsage.this,
                            R.drawable.rounded_left_25dp ) );
                    rightTab.setTypeface( rightTab.getTypeface(), Typeface.BOLD );
                    leftTab.setTypeface( Typeface.create( leftTab.getTypeface(), Typeface.NORMAL ) );

                    FragmentTransaction tr = getFragmentManager().beginTransaction();
                    // The rescue fragment is added under the tag "rescue", the long-acting one
                    // under "longActing".
                    tr.replace(R.id.fragment, new RescueFragment(), "rescue");
                    tr.commit();
                }
            }
        };
        leftTab.setOnClickListener( tabClickListener );
        rightTab.setOnClickListener( tabClickListener );


        ((ImageView) findViewById( R.id.left_bar_button )).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The back button behaves the same as the system back button.
                onBackPressed();
            }
        } );
    }
}

/*
 * Shows an account screen whose remove button opens the Support activity with a boolean extra
 * marking that account removal was requested, and whose back arrow leaves through the back
 * dispatcher. Root padding follows the system bar insets because the window draws edge-to-edge.
 */
package eu.soltavia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirNavigationBar;

public class RemoveAccountActivity extends AppCompatActivity {
    private void onLeftButtonClick(View v) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * This activity is not finished, so going back from Support returns here.
     */
    private void onRemoveAccountClick(View v) {
        Intent intent = new Intent(this, Support.class);
        intent.putExtra("eu.soltavia.hasUserRequestedAccountRemovalExtra", true);
        startActivity(intent);
    }

    private void setupViews() {
        // The root is padded by the status bar height on top and the system bar inset at the
        // bottom, with no side padding, so content clears both bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.parent), new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                Insets navigationBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, navigationBarInsets.bottom);
                return insets;
            }
        });

        FindAirNavigationBar navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.getLeftButton().setOnClickListener(this::onLeftButtonClick);
        
        findViewById(R.id.remove_account).setOnClickListener(this::onRemoveAccountClick);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Same order as the other setup screens: edge-to-edge before super.onCreate, the title
        // feature before setContentView, then views are wired.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_remove_account);

        setupViews();
    }
}

/*
 * Shows the open-source licence list. readLicensesJson reads the bundled asset
 * open_source_licenses.json as UTF-8, Gson turns it into a list of ProjectInfo, and a
 * LicenseAdapter shows the list in a vertical RecyclerView. Inset listeners pad the list above the
 * system bars and push the navigation bar below the status bar.
 */
package eu.soltavia.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.ProjectInfo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class Licenses extends AppCompatActivity {

    RecyclerView licensesRecycler;
    LicenseAdapter adapter;

    private void onBackClicked(View v) {
        this.getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * The buffer is sized from available(). On IOException the stack trace is printed and null is
     * returned; Gson then returns null for the list, and the adapter receives null.
     */
    public String readLicensesJson() {
        try {
            InputStream is = getAssets().open("open_source_licenses.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.activity_licenses);

        licensesRecycler = findViewById(R.id.licensesList);

        ViewCompat.setOnApplyWindowInsetsListener(licensesRecycler, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Only the bottom padding follows the system bar inset; any other padding is
                // replaced with zero.
                v.setPadding(0, 0, 0, systemBars.bottom);
                return insets;
            }
        });

        FindAirNavigationBar navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setLeftButtonClickListener(view -> onBackClicked(view));
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                // Despite the variable name, only the status bar inset is read here.
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.topMargin = systemBars.top;
                v.setLayoutParams(mlp);
                return insets;
            }
        });

        String jsonLicenses = readLicensesJson();

        Gson gson = new Gson();
        // A TypeToken subclass keeps the generic List<ProjectInfo> type, which a class literal
        // cannot express because of erasure.
        Type projectInfoListType = new TypeToken<List<ProjectInfo>>(){}.getType();
        List<ProjectInfo> projectInfoList = gson.fromJson(jsonLicenses, projectInfoListType);

        adapter = new LicenseAdapter(projectInfoList);

        licensesRecycler.setLayoutManager(new LinearLayoutManager(this));
        licensesRecycler.setAdapter(adapter);
    }
}

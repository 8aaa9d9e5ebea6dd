/*
 * Lets the caller pick register, login or demo. Register and login both finish with result code -5
 * and a boolean register_route extra, true for register and false for login. Demo only finishes,
 * so the caller gets the default RESULT_CANCELED with no data.
 */
package eu.soltavia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;

public class DemoOrLoginActivity extends AppCompatActivity {

    private void openRegister(View view)
    {
        Intent intent = new Intent();
        intent.putExtra("register_route",true);
        // Both routes share code -5, so the caller can tell them apart only by register_route.
        setResult(-5, intent);
        finish();
    }
    private void openLogin(View view)
    {
        Intent intent = new Intent();
        intent.putExtra("register_route",false);
        setResult(-5, intent);
        finish();
    }
    private void dismiss(View view)
    {
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_demo_or_login);
        // Top padding follows the system bars and bottom padding only the keyboard, so the buttons
        // stay above the IME.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.parent), (v,insets) -> {
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            Insets system = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, system.top, 0, keyboard.bottom);
            return insets;
        });
        FindAirButton demoButton = findViewById(R.id.demo);
        FindAirButton loginButton = findViewById(R.id.login);
        FindAirButton registerButton = findViewById(R.id.newAccount);
        registerButton.setOnClickListener(this::openRegister);
        loginButton.setOnClickListener(this::openLogin);
        demoButton.setOnClickListener(this::dismiss);
    }
}

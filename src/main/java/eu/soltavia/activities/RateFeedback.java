/*
 * Asks the user for feedback on a full-screen page. "yes" stores the typed text as a support
 * message to be answered, saves it through `DataSyncManager`, turns off future rating prompts
 * through the `rate_disabled` preference and closes. "later" only closes and leaves that
 * preference unchanged.
 */
package eu.soltavia.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.models.nosql.MessageDO;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import app.data.DataSyncManager;

import java.util.Date;

public class RateFeedback extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pelny ekran
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_rate_feedback);

        TextView whatDisappointed = findViewById(R.id.we_disappointed_you);
        // Pole na tresc wiadomosci
        final EditText positiveMessageInput = findViewById(R.id.msg);

        Button yes = findViewById(R.id.yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MessageDO messageDO = new MessageDO();
                messageDO.setMsg(positiveMessageInput.getText().toString());
                // The date is stored as epoch milliseconds converted to a double.
                messageDO.setDate((double) new Date().getTime());
                messageDO.setSupport(true);
                messageDO.setToAnswer(true);

                DataSyncManager databaseManager = new DataSyncManager(((MainApplication) getApplication()));
                // The callback ignores the saved message, so the screen does not wait for or react
                // to the result of the save.
                databaseManager.saveMessage(messageDO, new DataSyncManager.MessageCallback() {
                    @Override
                    public void onMessage(MessageDO message) {

                    }
                });

                // Nie wyswietlac tego wiecej
                SharedPreferences sharedPreferences = getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
                // `apply()` writes the flag asynchronously, which lets `finish()` follow at once.
                sharedPreferences.edit().putBoolean("rate_disabled", true).apply();

                finish();

            }
        });

        TextView later = findViewById(R.id.later);
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing here does not set `rate_disabled`.
                finish();
            }
        });

    }

}

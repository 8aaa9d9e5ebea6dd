package eu.soltavia.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.soltavia.model.TipsEntity;

import java.util.List;

/**
 * Keeps the tips list (TipsEntity flags) as one JSON string in the app's preferences.
 */
public class TipsStore {
    private static TipsStore instance;

    private final SharedPreferences prefs;

    private TipsStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
    }

    public static synchronized TipsStore getInstance(Context context) {
        if (instance == null) instance = new TipsStore(context);
        return instance;
    }

    /** The saved tips, or null when none were saved yet. */
    public List<TipsEntity> getTips() {
        String json = prefs.getString("tips", null);
        if (json == null) return null;
        return new Gson().fromJson(json, new TypeToken<List<TipsEntity>>(){}.getType());
    }

    public void saveTips(String json) {
        prefs.edit().putString("tips", json).apply();
    }
}

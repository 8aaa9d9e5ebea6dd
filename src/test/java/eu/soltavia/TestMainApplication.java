package eu.soltavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * MainApplication as Robolectric runs it, with the parts of the host that Robolectric leaves out: Android creates
 * the manifest's content providers before Application.onCreate (Firebase's init provider is done here first), and
 * it creates the app's own services when they are started or bound (Robolectric only records the call).
 */
public class TestMainApplication extends MainApplication {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }

    /** The app's own service that the intent names, created once, as Android does. */
    public Service service(Intent intent) {
        return services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }).get();
    }

    @Override
    public ComponentName startService(Intent intent) {
        if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(getPackageName())) {
            service(intent).onStartCommand(intent, 0, ++startId);
        }
        return super.startService(intent);
    }

    @Override
    public ComponentName startForegroundService(Intent intent) {
        return startService(intent);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(getPackageName())) {
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service(intent).onBind(intent));
        }
        return super.bindService(intent, connection, flags);
    }
}

package eu.soltavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import app.data.DataSyncManager;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

/**
 * MainApplication as Robolectric runs it, with the parts of the host that Robolectric leaves out: Android creates
 * the manifest's content providers before Application.onCreate (Firebase's init provider is done here first), and
 * it creates the app's own services when they are started or bound (Robolectric only records the call); Retrofit
 * sees a Dalvik VM, and BitmapFactory returns null for data that is no image.
 */
public class TestMainApplication extends MainApplication {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    @Override
    public void onCreate() {
        // as on a device: Retrofit posts its callbacks to the main thread, and BitmapFactory refuses what is no image
        System.setProperty("java.vm.name", "Dalvik");
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // each test runs a new Application, as a new process would: no sync manager of an earlier one is kept
        ReflectionHelpers.setStaticField(DataSyncManager.class, "instance", null);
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

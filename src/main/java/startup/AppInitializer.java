package startup;

import app.data.DataSyncManager;

import eu.soltavia.MainApplication;

/**
 * Start-up work that needs the AWS client: the cloud sync manager takes its DynamoDB mapper from
 * it once, here on the main thread, before any background task asks for the manager.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void init(MainApplication app) {
        DataSyncManager.getInstance(app);
    }
}

package commands;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import java.util.Iterator;
import java.util.LinkedList;

import eu.soltavia.MainApplication;
import eu.soltavia.services.MainService;

/**
 * Runs GATT commands one at a time, in the order they were queued. The GATT callbacks call
 * onCommandFinished, which starts the next command. A command whose device has no open
 * connection in MainService.gattConnections, or that fails to start, is skipped.
 */
public class GattCommandQueue {

    private final Context context;
    private final LinkedList<GattCommand> commands = new LinkedList<>();
    private GattCommand current;

    public GattCommandQueue(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void enqueue(GattCommand command) {
        commands.add(command);
        if (current == null) {
            startNext();
        }
    }

    public synchronized void onCommandFinished() {
        current = null;
        startNext();
    }

    /**
     * Drops the commands queued for this device. A running command of this device is given up,
     * since its callback will not come after a connection change.
     */
    public synchronized void clearCommands(String address) {
        Iterator<GattCommand> iterator = commands.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().address.equals(address)) {
                iterator.remove();
            }
        }
        if (current != null && current.address.equals(address)) {
            current = null;
            startNext();
        }
    }

    private void startNext() {
        while (current == null && !commands.isEmpty()) {
            GattCommand command = commands.poll();
            BluetoothGatt gatt = findGatt(command.address);
            // Set before execute, as the command's callback may come before execute returns.
            current = command;
            if (gatt == null || !command.execute(gatt)) {
                current = null;
            }
        }
    }

    private BluetoothGatt findGatt(String address) {
        MainService service = ((MainApplication) context).getService();
        if (service == null || service.gattConnections == null) {
            return null;
        }
        return service.gattConnections.get(address);
    }
}

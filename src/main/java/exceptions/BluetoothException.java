package exceptions;

/**
 * Thrown when Bluetooth LE cannot be used on this phone: no LE support or no adapter.
 */
public class BluetoothException extends Exception {

    public BluetoothException(String message) {
        super(message);
    }
}

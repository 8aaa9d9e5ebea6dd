/*
 * Wraps a value with a load status and an optional exception; each chainable setter resets all
 * three fields together, so no stale data or error survives a status change.
 */
package eu.soltavia.utils;

public class Resource<T> {

    public enum Status {
        SUCCESS,
        LOADING,
        RELOADING,
        ERROR
    }

    /**
     * A new Resource starts as LOADING with no data and no error, the same state setLoading
     * produces.
     */
    T data = null;

    Status status = Status.LOADING;

    Exception error = null;


    public Resource() {

    }

    public Resource<T> setSuccess(T data) {
        this.data = data;
        this.status = Status.SUCCESS;
        this.error = null;
        return this;
    }

    /**
     * ERROR always clears data; the exception may be null, which DeviceSearchViewModel uses when
     * no device is saved.
     */
    public Resource<T> setError(Exception error) {
        this.data = null;
        this.status = Status.ERROR;
        this.error = error;
        return this;
    }

    public T getData() {
        return this.data;
    }

    public Status getStatus() {
        return this.status;
    }

    public Resource<T> setLoading() {
        this.data = null;
        this.status = Status.LOADING;
        this.error = null;
        return this;
    }

    /**
     * Unlike setLoading, keeps the data so the previous value can stay on screen while new data
     * loads.
     */
    public Resource<T> setReloading(T data) {
        this.data = data;
        this.status = Status.RELOADING;
        this.error = null;
        return this;
    }
}

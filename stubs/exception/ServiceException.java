// Stand-in for the store IPC SDK's exception (not here): binding to the store's service failed.
package exception;

public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }
}

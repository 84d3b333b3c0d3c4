package did.chicapps.littlemix;

import android.os.Binder;

/**
 * Binder that a service returns from onBind, handing the service itself to a bound client
 * @param <T>       The service's class
 */
public class ServiceBinder<T> extends Binder {

	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	/**
	 * Returns the bound service
	 */
	public T getService() {
		return service;
	}
}

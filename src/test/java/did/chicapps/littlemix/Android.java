package did.chicapps.littlemix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Does Android's part for the tests: starts the services that were started, delivers broadcasts and ends it all
 * after a test
 */
final class Android {

	/**
	 * These lists are static, so tearDown must run after every test or one test's services and
	 * receivers carry into the next.
	 */
	private static final List<ServiceController<?>> services = new ArrayList<>();
	private static final List<BroadcastReceiver> receivers = new ArrayList<>();

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Creates the service, to be destroyed by {@link #tearDown()}
	 */
	static <T extends Service> ServiceController<T> create(Class<T> serviceClass, Intent intent) {
		// Runs onCreate only. Starting a command is left to the caller.
		ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create();
		services.add(controller);
		return controller;
	}

	/**
	 * Hands each intent that a service was started with to its service, as Android would, until none is left
	 */
	static void runStartedServices() throws ClassNotFoundException {
		// Idle first, so services started by work still queued get recorded.
		idle();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			// Each start gets flags 0 and start id 1. The loop goes on because a service may start
			// others.
			create(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
					.startCommand(0, 1);
			idle();
		}
	}

	/**
	 * Lets each service's worker thread finish, then delivers what the main thread has queued
	 */
	static void idle() {
		// Worker loopers go first, as what they post is then delivered by the main looper, where
		// LocalBroadcastManager hands broadcasts to receivers.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the list that the local broadcasts of the given actions are added to
	 */
	static List<Intent> listen(String... actions) {
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// The services' broadcasts carry the DEFAULT category, and a filter without it wouldn't
		// match them.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		};
		LocalBroadcastManager.getInstance(context()).registerReceiver(receiver, filter);
		receivers.add(receiver);
		return received;
	}

	static void tearDown() {
		for (BroadcastReceiver receiver : receivers) {
			LocalBroadcastManager.getInstance(context()).unregisterReceiver(receiver);
		}
		receivers.clear();
		for (ServiceController<?> service : services) {
			service.destroy();
		}
		services.clear();
	}
}

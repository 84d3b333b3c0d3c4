package did.chicapps.littlemix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Task that deletes the files at the given paths off the main thread
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * Callback told, on the main thread, whether every file was deleted
	 */
	public interface OnDeletedListener {
		void onDeleted(boolean success);
	}

	private final OnDeletedListener listener;

	public FileDeleteTask(OnDeletedListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onDeleted(success);
	}
}

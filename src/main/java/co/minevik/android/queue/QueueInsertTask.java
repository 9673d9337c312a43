package co.minevik.android.queue;

import android.os.AsyncTask;

import co.minevik.android.payload.NameValuePair;

/**
 * Insert task, inserts the queued item into a sqlite database.
 */
final class QueueInsertTask extends AsyncTask {

	/** The storage database */
	private QueueDatabase queueDb;

	/**
	 * Constructor, takes the database instance
	 * 
	 * @param queueDb The queue database instance
	 */
	QueueInsertTask(QueueDatabase queueDb) {

		this.queueDb = queueDb;
	}

	/**
	 * Saves the first item into the database.
	 * 
	 * @param items
	 *            The array of items about to be saved
	 * @return void
	 */
	private Void saveItem(NameValuePair... items) {

		// Only the first item is saved and any further items are ignored. An empty array throws
		// ArrayIndexOutOfBoundsException.
		String params = items[0].json;
		String url = items[0].url;
		String method = items[0].method;
        String requestId = items[0].requestId;
		String session = items[0].sessionId;
		this.queueDb.insert(params, method, url, session, requestId);
		return null;
	}

	@Override
	protected final Object doInBackground(Object... items) {

		// The varargs arrive as Object[]. enqueue always passes a NameValuePair[], so this cast
		// succeeds.
		return this.saveItem((NameValuePair[]) items);
	}
}

/*
 * Downloads one URL per queued request intent into a file or directory on the IntentService worker
 * thread. It reports started, progress, downloaded, cancelled and error states as local
 * broadcasts, each carrying a copy of the request's extras. onStartCommand runs on the main thread
 * and handles cancel intents at once: it sets the volatile cancelled flag and the current
 * listener's flag, which the progress callback returns so DownloadHelper can stop. onHandleIntent
 * records sourceUri and timestamp so a cancel can be matched to the running request, and onCreate
 * sets broadcastManager before any send method runs.
 */
package com.lanrelio.newappbebvoo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Volatile because the worker thread writes these in onHandleIntent while onStartCommand and
	 * onDestroy read or write them on the main thread.
	 */
	private volatile String sourceUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	
	LocalBroadcastManager broadcastManager;
    BroadcastProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }
    
    /**
     * Bridges DownloadHelper's progress callbacks to progress broadcasts for one request, and is
     * the channel through which a cancel reaches the transfer loop.
     */
    private final class BroadcastProgressListener implements DownloadHelper.ProgressListener {
    	private String fromUri;
    	private long totalBytes;
    	private Intent originalIntent;
    	/**
    	 * Set from onStartCommand or onDestroy, and returned by onProgress to request a stop.
    	 */
    	boolean cancelled;
    	
    	BroadcastProgressListener(String fromUri, Intent intent) {
    		this.fromUri = fromUri;
    		this.originalIntent = intent;
    	}
    	
        @Override
        public final int getChunkSize() {
    		// Five percent of the total, but never below 2097152 bytes; for example, 100000000
    		// total gives 5000000, while 10000000 or an unset total of 0 gives 2097152. A product
    		// above the int range narrows to Integer.MAX_VALUE.
    		return Math.max((int) (totalBytes * 0.05), 2097152);
        }
        
        @Override
        public final void setTotalBytes(long value) {
            this.totalBytes = value;
        }  
        
        // Returns true when the download should stop.
        @Override
        public final boolean onProgress(long bytesCompleted) {
        	// Once cancelled, no further progress broadcasts go out.
        	if (!cancelled) {
        		sendProgress(fromUri, totalBytes, bytesCompleted, originalIntent);
        	}
        	return cancelled;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// onStartCommand handles a cancel; the copy IntentService queues here is no download request.
    	if (ACTION_CANCEL.equals(intent.getAction())) return;
    	// Stored in fields rather than locals so a concurrent cancel request can be compared
    	// against the running download.
    	sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
    	// A missing timestamp stays 0, which makes any cancel for this URI match.
    	timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    	String targetPath = intent.getStringExtra(EXTRA_TO_PATH);
    	String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    	ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // The error broadcast may carry a null URI here, since a missing source is one of the
        // causes.
        if (sourceUri == null || targetPath == null) {
        	sendError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        } else {
        	File file = downloadFile(sourceUri, targetPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        	// Cancellation is checked first because downloadFile returns the file even when a
        	// cancel stopped the transfer; a null file means an error was already broadcast.
        	if (cancelled) {
        		sendCancelled(sourceUri, intent);
        	} else if (file != null) {
        		sendSuccess(sourceUri, file.getAbsolutePath(), intent);
        	}
        }
    }
    
    /**
     * Returns the target file after a download, or when it already exists and overwrite is false;
     * returns null after an IOException, which it has already broadcast as an error.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
    	if (fromUri == null || toPath == null) {
    		return null;
    	} else {
    		File file = new File(toPath);
    		if (file.isDirectory()) {
    			// If toPath is a directory, the filename is guessed from the source URI.
    			String filename = URLUtil.guessFileName(fromUri, null, null);
    			if (filename != null) {
    				file = new File(file, filename);
    			} else {
        			throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
    			}
    		}
    		// An existing file with overwrite off is returned as a success without any started
    		// broadcast or network access.
    		if (overwrite || !file.exists()) {
    	    	WifiManager mgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    	        // Keeps Wi-Fi up for the whole transfer; the lock is released in the finally
    	        // block.
    	        WifiManager.WifiLock wifiLock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
    			try {
    		        if (wifiLock != null) {
    		        	// With reference counting off, one release frees the lock regardless of
    		        	// how many acquires happened.
    		        	wifiLock.setReferenceCounted(false);
    					try {
    						// If acquire throws UnsupportedOperationException, the error is logged
    						// and the download proceeds without the lock.
    						wifiLock.acquire();
    					} catch (UnsupportedOperationException err) {
    						err.printStackTrace();
    					}
    		        }
        			sendStarted(fromUri, file.getAbsolutePath(), intent);
        			// Kept in a field so onStartCommand can flag it; the intent copy lets progress
        			// broadcasts carry the request's extras.
        			listener = new BroadcastProgressListener(fromUri, new Intent(intent));
        			BroadcastProgressListener progressListener = listener;
        			if (fromUri == null) {
        				throw new IllegalArgumentException("spec cannot be null");
        			}
        			HttpURLConnection connection = DownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
        			if (connection != null) {
        				// FileNotFoundException is an IOException, so a rejected content type is
        				// reported through the catch below as an error broadcast with this
        				// message.
        				if (unacceptableMimeTypes != null && DownloadHelper.isContentTypeUnacceptable(connection, unacceptableMimeTypes)) {
        					connection.disconnect();
        					throw new FileNotFoundException("Unacceptable content-type.");
        				}
        				DownloadHelper.downloadToFile(connection, file, progressListener);
        			}
    				return file;
    			} catch (IOException err) {
    				err.printStackTrace();
    				sendError(fromUri, err.getMessage(), intent);
    			} finally {
    		        // Runs on success, I/O error, or any unchecked exception, so the lock is never
    		        // left held.
    		        if (wifiLock != null) {
    		            if(wifiLock.isHeld()) {
    		            	wifiLock.release();
    		            }
    		        }
    			}
    		} else {
    			return file;
    		}
    		return null;
    	}
    }

    private void sendStarted(String fromUri, String toPath, Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STARTED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            // Copying the source extras before setting the URI and path lets these explicit values
            // override any copied ones under the same keys.
            intent.putExtras(sourceIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendProgress(String fromUri, long totalBytes, long downloadedBytes, Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendSuccess(String fromUri, String toPath, Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(String fromUri, Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String errorMessage, Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// IntentService delivers intents only after onCreate, so every send method can rely on
    	// this being set.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		// Cancels are handled here on the main thread because the worker thread is busy with
    		// the current download.
    		if (action != null && action.equals(ACTION_CANCEL)) {
    			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        		long reqTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    			// A zero on either side always matches; otherwise the cancel must not be older, so
    			// a request stamped 1000 cancels a download stamped 900, but one stamped 800 does
    			// not.
    			boolean timestampMatches = (reqTimestamp == 0 || timestamp == 0 || reqTimestamp >= timestamp);
    			// By operator precedence, a null URI cancels regardless of timestamp, while a
    			// given URI must be non-empty, equal to sourceUri, and have a matching timestamp.
    			if ((fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri)) && timestampMatches)) {
    				cancelled = true;
    				if (listener != null) listener.cancelled = true;
    				sendCancelled(sourceUri, intent);
    				stopSelf();
    			}
    		}
    	}
    	// Every intent, cancels included, is still queued; onHandleIntent discards the cancel
    	// copies.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
    	// Flags any in-flight transfer so it stops at its next progress callback when the service
    	// is torn down.
    	cancelled = true;
        if (listener != null) listener.cancelled = true;
    	super.onDestroy();
    }

    /**
     * Broadcast action strings that receivers register for with LocalBroadcastManager.
     */
    public static final String BROADCAST_STARTED = 
			"com.lanrelio.newappbebvoo.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = 
			"com.lanrelio.newappbebvoo.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = 
			"com.lanrelio.newappbebvoo.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = 
			"com.lanrelio.newappbebvoo.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = 
			"com.lanrelio.newappbebvoo.FileDownloader.broadcast.ERROR";

    private static final String ACTION_CANCEL = 
			"com.lanrelio.newappbebvoo.FileDownloader.action.CANCEL";

    /**
     * Extra keys that are read from request intents and written into outgoing broadcasts.
     */
    private static final String EXTRA_FROM_URI = "com.lanrelio.newappbebvoo.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.lanrelio.newappbebvoo.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.lanrelio.newappbebvoo.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.lanrelio.newappbebvoo.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lanrelio.newappbebvoo.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TOTAL_BYTES = "com.lanrelio.newappbebvoo.extra.TOTAL_BYTES";
    private static final String EXTRA_PROGRESS_BYTES = "com.lanrelio.newappbebvoo.extra.PROGRESS_BYTES";
    private static final String EXTRA_OVERWRITE = "com.lanrelio.newappbebvoo.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.lanrelio.newappbebvoo.extra.ERROR_MESSAGE";
}

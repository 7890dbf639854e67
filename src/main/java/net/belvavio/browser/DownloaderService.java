/*
 * Runs downloads as an Android service driven only by start intents: each intent carries one
 * integer extra naming an action and a download id, which onStartCommand routes to the shared
 * static DownloadManager. One task at a time owns the foreground notification, tracked in
 * foregroundId. When it is canceled or completes, the first other non-canceled task takes over;
 * when none remain, the service leaves the foreground and drops the manager.
 */
package net.belvavio.browser;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.belvavio.browser.download.DownloadManager;
import net.belvavio.browser.download.DownloadTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloaderService extends Service {
	/**
	 * Static so it outlives service instances; it is reset to null once no tasks remain.
	 */
	private static DownloadManager manager;
	private int foregroundId = 0;

	// Waits in the background until the download's executor has terminated
	private void shutdownExecutor(int delId){
		// Copied to a local because onStartCommand may null the field right after this call
		// returns.
		final DownloadManager m = manager;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(m == null) return;
				if(m.getExecutors().containsKey(delId)){
					ThreadPoolExecutor ex = (ThreadPoolExecutor) m.getExecutors().get(delId);
					try{
						// Polls once per second and re-requests shutdown until every queued task
						// has ended; an interruption or other failure forces shutdownNow.
						while(!ex.awaitTermination(1,TimeUnit.SECONDS)) {
							if(!ex.isShutdown()) ex.shutdown();
						}
					} catch (Exception e) {
						if(ex != null) ex.shutdownNow();
					}
				}
			}
		}).start();
	}

	private int createDownloadId() {
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("ddHHmmss", Locale.ENGLISH);
		// Builds the id from day and time, so the 7th at 14:30:25 gives 7143025; it is then bumped
		// past any id already used by a task or executor.
		int id = Integer.parseInt(format.format(date));
		while(manager.getTasks().containsKey(id) || manager.getExecutors().containsKey(id)) id++;
		return id;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (manager == null) manager = new DownloadManager(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent i, int flags, int id) {
		if (i == null) return START_NOT_STICKY;
		if (manager == null) manager = new DownloadManager(this);
		// An absent extra reads as 0, so 0 means no action; cancel is checked before stop, then
		// continue, then start or complete.
		int complete = i.getIntExtra("complete",0);
		int delete = i.getIntExtra("cancel",0);
		int stop = i.getIntExtra("stop",0);
		int reStart = i.getIntExtra("Continue",0);
		if(delete != 0) {//cancel
			Map<Integer, DownloadTask> infoMap = manager.getTasks();
			if(infoMap.containsKey(delete)) infoMap.get(delete).setCanceled(true);
			if(delete == foregroundId && infoMap.size() > 1){
				int fid = 0;
				for(int k : infoMap.keySet())
					if(delete!=k && !infoMap.get(k).isCanceled()) {fid = k; break;}
				if(fid > 0){
					foregroundId = fid;
					startForeground(infoMap.get(fid).getId(),infoMap.get(fid).getNotifier().build());
				}
				manager.detachDownload(delete);
				manager.removeDownload(delete);
				return START_NOT_STICKY;
			}
			manager.removeDownload(delete);
			shutdownExecutor(delete);
			if(infoMap.size() != 0) return START_NOT_STICKY;
			stopForeground(true);
		} else if(stop != 0){ //stop
			manager.stopDownload(stop);
			return START_NOT_STICKY;
		} else if (reStart != 0){
			manager.resumeDownload(reStart);
			return START_NOT_STICKY;
		} else if(complete == 0){//start
			DownloadTask info = (DownloadTask) i.getSerializableExtra("data");
		 	int did = createDownloadId();
  		// A task started while no task exists becomes the foreground notification under its own
  		// id.
  		if(manager.getTasks().size() == 0){
  			foregroundId = did;
  			startForeground(did, manager.startDownload(did, info, false));
  			return START_NOT_STICKY;
  		}
			manager.startDownload(did, info, true);
			return START_NOT_STICKY;
		} else {//complete
			Map<Integer, DownloadTask> infoMap = manager.getTasks();
			infoMap.remove(complete);
			if(complete != foregroundId) return START_NOT_STICKY;
			int fid = 0;
			for(int k : infoMap.keySet())
		 		if(!infoMap.get(k).isCanceled()) {fid = k; break;}
			if(fid > 0){
				foregroundId = fid;
				startForeground(fid, infoMap.get(fid).getNotifier().build());
				return START_NOT_STICKY;
			}
			shutdownExecutor(complete);
			if(infoMap.size() != 0) return START_NOT_STICKY;
			// Passing false keeps the finished notification visible, while the cancel path passes
			// true to remove it.
			stopForeground(false);
		}
		// Reached only when the task map is empty; the next intent or onCreate builds a fresh
		// manager.
		manager = null;
		return START_NOT_STICKY;
	}
}

/*
 * Downloads queued offline city map packages on one background thread. Each package is resumed
 * into a temp file in ranged HTTP chunks, checked against its MD5, unzipped into a staging
 * directory, and its unpacked files are moved into the map data directory. Callers queue work with
 * addTask and drive the worker with start, pause and stop, which set the volatile flags the worker
 * polls. The worker moves a task from waitingTasks to downloadingTasks under taskLock, runs
 * downloadCity, and re-queues the task if it fails. Progress and state changes go to the optional
 * listener.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;

import com.tencent.tencentmap.mapsdk.maps.model.NetUtil;
import com.tencent.tencentmap.mapsdk.maps.offlinemap.OfflineMapListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

public class OfflineMapDownloader{
	
	/**
	 * Bytes per range request: 200 KiB on Wi‑Fi, 20 KiB otherwise. downloadFile picks the size
	 * again for every chunk, so a network switch mid-download changes the chunk size.
	 */
	private final int wifiChunkSize = 200 * 1024;
    private final int mobileChunkSize = 20 * 1024;
    
    private Thread downloadThread = null;
    
    /**
     * running ends both the worker loop and downloadFile's chunk loop. paused makes either loop
     * block on pauseLock until start notifies it.
     */
    private volatile boolean running = true;
    private volatile boolean paused = false;
    /**
     * Zero-length arrays used only as monitors.
     */
    private byte[] pauseLock = new byte[0];
	private Context context = null;
	private OfflineMapListener listener = null;
	/**
	 * Both lists are guarded by taskLock. addTask checks both of them to reject a task that is
	 * already queued or in progress.
	 */
	private List<OfflineData> waitingTasks = new ArrayList<OfflineData>();
	private List<OfflineData> downloadingTasks = new ArrayList<OfflineData>();
	
	private byte[] taskLock = new byte[0];
	private final String tempFileSuffix = "_temp.zip";
	
	private Runnable downloadRunnable = new Runnable() {
		@Override
		public void run() {
			// While the queue is empty the loop keeps spinning without sleeping.
			while (running) {
				// This check runs once per task; a pause raised during a transfer is honoured
				// between chunks inside downloadFile instead.
				if (paused) {
					synchronized (pauseLock) {
						try {
							pauseLock.wait();
						} catch (InterruptedException e) {
						}
					}
				}
				if (waitingTasks == null) {
					continue;
				}
				// 获取下载任务
				OfflineData task = null;
				synchronized (taskLock) {
					int taskSize = waitingTasks.size();
					if (taskSize <= 0) {
						// The continue leaves the synchronized block, so taskLock is released
						// before the next iteration.
						continue;
					}
					task = waitingTasks.remove(0);
					downloadingTasks.add(task);
				}
				
				if (task != null) {
					// The transfer runs outside taskLock, so addTask and removeTask are not
					// blocked while it runs.
					boolean success = downloadCity(task, context);
					
					synchronized (taskLock) {
						// The task must leave downloadingTasks before the retry below, because
						// addTask refuses a task still listed there.
						downloadingTasks.remove(task);
					}
					
					// 下载失败，添加回等待队列
					if (!success) {
						// A failed task goes to the tail, so the other waiting cities are tried
						// before it is retried.
						addTask(task);
					} else {
						CityData cd = (CityData) task.content;
						cd.setState(1);
					}
					
					Thread.yield();
				}
			}
		}
	};
	
	public OfflineMapDownloader(Context mCon) {
		context = mCon;
	}
	
	public void setListener(OfflineMapListener listener) {
		this.listener = listener;
	}
	
	/**
	 * downloadThread is never cleared, so after stop this still reports true unless paused is set.
	 */
	public boolean isDownloading() {
		return downloadThread != null && !paused;
	}
	
	/**
	 * The first call creates and starts the worker. Later calls only resume a paused worker: they
	 * clear paused, notify pauseLock and interrupt the thread, so a pending wait ends either way.
	 */
	public void start() {
		if (downloadThread == null) {
			downloadThread = new Thread(downloadRunnable);
			running = true;
			paused = false;
			downloadThread.start();
		} else if (paused){
	        paused = false;
	        synchronized (pauseLock) {
				pauseLock.notify();
			}
            downloadThread.interrupt();
		}
	}
	
	public void pause() {
		if (downloadThread != null && !paused) {
            paused = true;
            downloadThread.interrupt();
		}
	}
	
	/**
	 * stop clears running, then calls start to wake a paused worker so it can see the flag and
	 * leave its loops. Nulling context makes downloadCity return false for any task it is given
	 * afterwards.
	 */
	public void stop() {
		if (downloadThread != null) {
			running = false;
			
			start();
		}
		
		if (waitingTasks != null) {
			synchronized (taskLock) {
				waitingTasks.clear();
			}
			
			context = null;
		}
	}
	
	public boolean addTask(OfflineData task) {
		if (task == null) {
			return false;
		}
		
		boolean ret = false;
		if (waitingTasks == null) {
			waitingTasks = new ArrayList<OfflineData>();
		}
		synchronized (taskLock) {
			if (!waitingTasks.contains(task)
					&& !downloadingTasks.contains(task)) {
				waitingTasks.add(task);
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * Only waiting tasks can be removed. A task that is already downloading is left alone and
	 * false is returned.
	 */
	public boolean removeTask(CityData task) {
		if (task == null) {
			return false;
		}
		
		boolean ret = false;
		synchronized (taskLock) {
			if (waitingTasks.contains(task)) {
				ret = waitingTasks.remove(task);
			}
		}
		
		return ret;
	}
	
	/**
	 * State goes to 3 before transfer, 4 on transfer failure, 6 once all bytes are present, and 1
	 * after install. The temp file is deleted after a successful install or a failed MD5 check;
	 * otherwise a retry resumes from its current length.
	 */
	private boolean downloadCity(OfflineData offlinedata, Context mContext) {
		if (offlinedata == null || mContext == null)
			return false;
		// 准备文件
		File temp = prepareTempFile(offlinedata, mContext);
		if (temp == null)
			return false;// 准备临时文件失败

		// 获取远程文件大小
		String url = offlinedata.downloadUrl;
		// A length of 0 means the size probe failed, not that the file is empty.
		long remoteFileLen = getRemoteFileLength(url);
		if (remoteFileLen == 0)
			return false;// 获取远程文件大小失败

		CityData cityDataInfo = (CityData) offlinedata.content;
		cityDataInfo.setState(3);
		if (listener != null) {
			listener.onOfflineMapStateChanged(cityDataInfo.id,
					cityDataInfo.name, cityDataInfo.getState());
		}

		// 下载
		boolean success = downloadFile(cityDataInfo, url, remoteFileLen, temp,
				mContext);
		if (!success) {// 没有下载成功
			cityDataInfo.setState(4);
			if (listener != null) {
				listener.onOfflineMapStateChanged(cityDataInfo.id,
						cityDataInfo.name, cityDataInfo.getState());
			}
			return false;
		}
		cityDataInfo.setState(6);
		if (listener != null) {
			listener.onOfflineMapStateChanged(cityDataInfo.id,
					cityDataInfo.name, cityDataInfo.getState());
		}

		// 校验MD5
		success = verifyMd5(mContext, offlinedata, temp);
		if (!success) {// MD5校验没有通过
			// Deleting the file makes the next attempt start again from byte 0. Resuming a corrupt
			// file would only reproduce the same mismatch.
			temp.delete();
			return false;
		}

		// 解压缩
		success = unzipFile(mContext, temp);
		// The temp file is kept here, so on retry downloadFile finds it complete, returns at once,
		// and the MD5 check and unzip run again.
		if (!success) {// 解压缩失败
			return false;
		}

		// installFiles reads from the same staging directory that unzipFile just filled.
		try {
			// 安装
			installFiles(mContext, getDownloadDir(mContext));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return false;
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}
		temp.delete();

		// 成功
		cityDataInfo.setState(1);
		if (listener != null) {
			listener.onOfflineMapStateChanged(cityDataInfo.id,
					cityDataInfo.name, cityDataInfo.getState());
		}
		
		return true;
	}
	
	public static File getDataDir(Context mcontex) throws FileNotFoundException {
        File dir = new File(StorageLocator.getInstance().getMapDataDirOrThrow(mcontex).getAbsolutePath() + "/", "v2");
        if (!(dir.exists())) {
            dir.mkdirs();
        }
        return dir;
    }
	
	/**
	 * Returns true even when the staging directory is missing. Only top-level regular files are
	 * moved; subdirectories are skipped.
	 */
	private boolean installFiles(Context mcontex, String path) throws IOException {
        boolean ret = true;
        File src = new File(path);
        if (!src.exists() || !src.isDirectory()){
          return ret;
        }
        File[] sourceFiles = src.listFiles();
        String destDir = getDataDir(mcontex).getAbsolutePath();
        for (File sourceFile : sourceFiles) {
            if (sourceFile.isFile()) {
                String sourcePath = sourceFile.getAbsolutePath();
                String destPath = destDir + File.separator + sourceFile.getName();
                String destTempPath = destPath + ".temp";
                replaceFile(sourcePath, destPath, destTempPath);
            }
        }
        return ret;
    }
	
	/**
	 * The existing destination is first renamed to tempPath so the source can take its name. The
	 * renamed old copy is then deleted.
	 */
	private void replaceFile(String sourcePath, String destPath, String tempPath) {
        FileUtils.renameFile(destPath, tempPath);
        FileUtils.renameFile(sourcePath, destPath);
        File destTempFile = new File(tempPath);
        destTempFile.delete();
    }
	
	private boolean unzipFile(Context mcontex, File sourceFile) {
        boolean ret = false;
        if (sourceFile == null) {
            return ret;
        }

        try {
            long len = sourceFile.length();
            // An empty archive reports failure without touching the staging directory.
            if (len > 0) {
                String tempDir = getDownloadDir(mcontex);
                // The staging directory is emptied before each unzip so files left from a previous
                // city are not installed again.
                FileUtils.deleteAndMeasure(tempDir);
                ZipUtil.unzip(sourceFile, tempDir);
                ret = true;
            }

        } catch (ZipException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        } catch(Exception e) {
          e.printStackTrace();
        }
        return ret;
    }
	
	public String getDownloadDir(Context mcontex) throws FileNotFoundException {
        return StorageLocator.getInstance().getMapDataDirOrThrow(mcontex).getAbsolutePath() + File.separator +
            "download/citydata";
    }
	
	private boolean verifyMd5(Context mContext, OfflineData offlineData, File zipFile) {
		if (mContext == null || offlineData == null || zipFile == null)
			return false;
		if (!zipFile.exists())
			return false;
		if (offlineData.md5 == null || offlineData.md5.trim().length() == 0)
			return false;

		// 计算Md5

		String currentMd5 = null;
		try {
			currentMd5 = Md5Util.computeMd5(zipFile);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// 验证是否一致
		if (offlineData.md5.equalsIgnoreCase(currentMd5)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Resumes from the current length of targetFile, requesting one inclusive range per pass. A
	 * chunk is appended only if exactly request_len bytes arrived; otherwise the same range is
	 * requested again. Returns true when the file reaches fileSize and false when it is larger.
	 * When running is cleared the loop ends and success is returned.
	 */
	private boolean downloadFile(CityData cityDt, String url, long fileSize, File targetFile, Context mContext) {
		if (fileSize <= 0) {
			return false;
		}

		boolean success = false;
		if (targetFile != null) {
			ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();
			FileOutputStream fos = null;
			while (running) {
                long localFileLen = targetFile.length();

				if (localFileLen > fileSize) {
					return false;// 本地文件大于远程文件
				}
				if (localFileLen == fileSize) {
					return true;// 无需下载
				}

				long from = localFileLen;
				long to = fileSize - 1;

				long chunkSize = mobileChunkSize;
				if (NetUtil.isWifi(mContext)) {
					chunkSize = wifiChunkSize;
				}

				// Example on Wi‑Fi: fileSize 500000 and local length 0 give to = 204800, so 204801
				// bytes are requested. The next pass starts at 204801 and requests the remaining
				// 295199 bytes as one final range, ending at 499999.
				if (fileSize - localFileLen > chunkSize) {
					to = from + chunkSize;
				}

				// 一次需要下载的字节数
				long request_len = to - from + 1;

				long downloadLen = 0;
				try {
					// 下载
					downloadLen = fetchRange(url, from, to, fileSize, mBuffer);

				} catch (IOException e) {
				}

				// 数据读取不完整时重新下载本段
				if (downloadLen == request_len) {
					// 写数据，保存进度
					try {
						fos = new FileOutputStream(targetFile, true);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					if (fos != null) {
						try {
							// The cast to int is safe because a chunk holds at most wifiChunkSize
							// + 1 bytes.
							fos.write(mBuffer.toByteArray(), 0, (int) downloadLen);
							fos.flush();
						} catch (IOException e) {
							e.printStackTrace();
						}

						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						fos = null;
						if (listener != null) {
							listener
									.onDownLoad(cityDt.id, cityDt.name, fileSize, to);
						}

						// The pause takes effect only after a whole chunk has been written, so a
						// resume starts exactly at the file's length.
						if (paused) {
							synchronized (pauseLock) {
								try {
									pauseLock.wait();
								} catch (InterruptedException e) {
								}
							}
						}
					}
				}
			}
		}

		return success;
	}
	
	/**
	 * Resets mBuffer and reads the whole response into it, so the buffer holds only this range.
	 * Both 200 and 206 are accepted. Any IOException is rethrown without its cause, and an
	 * OutOfMemoryError returns 0; the caller treats both as an incomplete chunk.
	 */
	private long fetchRange(String ss, long start, long end, long total,
			ByteArrayOutputStream mBuffer) throws IOException {
		HttpURLConnection con = null;
		InputStream is = null;
		try {
			long total_len = 0;
			// 创建Connection
			con = NetUtil.createRangeConnection(ss, GeoUtils.getUserAgent(),
					start, end);

			// 检查错误码
			int rc = con.getResponseCode();
			if (rc != HttpURLConnection.HTTP_OK
					&& rc != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("net error: rc=" + rc);
			}

			// WAP计费页时重新连接
			String ct = con.getContentType();
			// A WAP fee page is answered by reconnecting before the body is read.
			if (NetUtil.isWAPFeePage(ct)) {
				con.disconnect();
				con.connect();
			}
			// 取得输入流
			is = con.getInputStream();
			if (null == is) {
				throw new IOException("InputStream is null");
			}

			// 读取数据
			byte[] buf = new byte[1024];
			int len;
			mBuffer.reset();
			while ((len = is.read(buf)) > 0) {
				total_len += len;
				mBuffer.write(buf, 0, len);
			}
			return total_len;
		} catch (IOException e) {
			throw new IOException();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			if (null != is) {
				is.close();
				is = null;
			}
			if (null != con) {
				con.disconnect();
				con = null;
			}
		}
		return 0;
	}
	
	/**
	 * Requests bytes 1–2 and takes the total after the slash in Content-Range; for example, "bytes
	 * 1-2/734012" gives 734012. A missing header, a malformed value or a failed connection yields
	 * 0.
	 */
	private long getRemoteFileLength(String fullUrl) {
		long result = 0;
		HttpURLConnection con = null;
		try {
			con = NetUtil.createRangeConnection(fullUrl,
					GeoUtils.getUserAgent(), 1, 2);
			// 从Content-Range取得文件大小
			String range = con.getHeaderField("Content-Range");
			result = Long.parseLong(range.split("/")[1]);
		} catch (Exception e) {
			return result;
		} finally {
			if (null != con) {
				con.disconnect();
			}
		}

		return result;
	}
	
	/**
	 * Returns null when targetFileDir is empty. getTaskFile already creates the file, so the
	 * createNewFile below runs only if that earlier attempt failed.
	 */
	private File prepareTempFile(OfflineData cityDataInfo, Context mContext) {
		File temp = null;
		try {
			temp = getTaskFile(cityDataInfo);

		} catch (FileNotFoundException e1) {
			return temp;
		}

		if (!temp.exists()) {
			try {
				temp.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return temp;
	}
	/**
	 * An empty or missing targetFileDir is reported as FileNotFoundException, which
	 * prepareTempFile turns into a null result.
	 */
	private File getTaskDir(OfflineData task) throws FileNotFoundException {
		if (task.targetFileDir == null || task.targetFileDir.equals("")) {
			throw new FileNotFoundException();
		}
		File storageDir = new File(task.targetFileDir);
		// 没有目录则创建
		if (!storageDir.exists()) {
			storageDir.mkdirs();
		}
		return storageDir;
	}
	
	private File getTaskFile(OfflineData task) throws FileNotFoundException {
		File taskFile = new File(getTaskDir(task), task.targetFileName);
		// 没有文件则创建
		if (!taskFile.exists()) {
			try {
				taskFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return taskFile;
	}
}

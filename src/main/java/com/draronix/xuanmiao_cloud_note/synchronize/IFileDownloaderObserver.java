/*
 * Receives a download's result code, where 0 means success.
 */
package com.draronix.xuanmiao_cloud_note.synchronize;

public interface IFileDownloaderObserver {

	public void Downloading_result(int result);
	
}

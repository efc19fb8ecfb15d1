/*
 * Runs an upload as a background job. It shows a progress note, waits two seconds, and sends path
 * under key through the current uploader if one exists. It then shows the success or failure text,
 * falling back to a localized Done.
 */
package unnamed;

public final class ProcessTask implements Runnable {
	private String key;
	private String path;
	private String successText;
	private String failureText;

	public ProcessTask(String key, String path, String successText, String failureText) {
		this.key = key;
		this.path = path;
		this.successText = successText;
		this.failureText = failureText; 
	}

	public final void run() {
		AlertScreen as = AlertScreen.current;
		as.showProgress(Localizer.get("Processing"));
		
		try { Thread.sleep(2000); } catch (Exception e) {}
		
		boolean isSuccess = false;
		Uploader upload = UploadManager.getUploader();
		if (upload != null) {
            isSuccess = upload.send(path, key); 
        }
		as.hideProgress();
		String text = isSuccess ? successText : failureText;
		if (TextUtil.isEmpty(text)) {
			text = Localizer.get("Done") + ".";
		}
		as.showMessage(text, 1);
		// Blocks this thread until the shown message alert is closed, polling every 200 ms.
		while(as.alert != null) {
			try { Thread.sleep(200); } catch (Exception e) {}
		}
	}
}

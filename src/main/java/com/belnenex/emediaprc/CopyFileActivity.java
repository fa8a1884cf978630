/*
 * Shows the progress of a copy on the box for the file or directory named by the "saveFile" extra.
 * onCreate starts a CopyProgressPoller thread, and progressHandler receives its updates.
 * queryCopyPosition is the request made over the shared ContextApp socket, and finish() sets
 * finished before the activity closes.
 */
package com.belnenex.emediaprc;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

public class CopyFileActivity extends Activity  {

	TextView fileNameView;
	TextView progressTextView;

	ProgressBar progressBar;
	String fileName;
	String statusText;

	boolean isSingleFile;
	boolean finished;
	int progress;
	
	private ContextApp app;

	/**
	 * Sends CopyControl with a "copypos" line and returns the text of one read of up to 1024
	 * bytes, so a longer or split reply is cut short. It returns null without a socket, throws
	 * EOFException when the stream has ended, and can time out after 500 ms.
	 */
	final String queryCopyPosition() throws IOException {
		String reply = null;

		if (null != app.getSocket()) {
			String query = "CopyControl\r\n";
			query += "copypos ";
			query += "\r\n\r\n";

			app.getSocket().getOutputStream().write(query.getBytes());
			app.getSocket().getOutputStream().flush();

			byte[] data = new byte[1024];
			int count = app.getSocket().getInputStream().read(data);
			if (count < 0) {
				throw new EOFException();
			}
			reply = new String(data, 0, count);
		}

		return reply;
	}

	public Handler progressHandler = new CopyProgressHandler(this);

	@Override
	public void finish() {
		finished = true;
		super.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.copy);
		app = (ContextApp) getApplication();
		fileNameView = (TextView) findViewById(R.id.textview);
		progressTextView = (TextView) findViewById(R.id.textpro);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		progressBar.setMax(100);
		
		String filePath = getIntent().getStringExtra("saveFile");
		File file  = new File(filePath);
		fileName = file.getName();
		
		if(file.exists()) {
			fileNameView.setText(fileName);
		}
		else
		{
			// finish() only marks the activity for closing, so the rest of onCreate still runs.
			finish();
		}
		
		if(file.isDirectory()) {
			isSingleFile = false;
		}
		else
		{
			isSingleFile = true;
		}
		
		new Thread(new CopyProgressPoller(CopyFileActivity.this)).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back only shows a toast here; the default handling below still runs.
			Toast.makeText(this, getString(R.string.interrupt), Toast.LENGTH_SHORT).show();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

}

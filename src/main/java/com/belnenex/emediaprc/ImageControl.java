/*
 * Drives a remote image viewer over the app's shared socket: the user picks, rotates, zooms, pans
 * and slideshows images in a gallery, and those actions are sent to the peer as text requests.
 * Each request is a header line (ImageControl or Openfile), a command line and an empty line.
 * Selection changes record neighbour paths and post a debounced message 3 to ImageHandler. Buttons
 * and gallery gesture callbacks send rotate, scale and translate commands. Background runnables
 * poll status and run the slideshow, sharing the playing and loading flags, and finish tells the
 * peer to finish and may close the socket.
 */
package com.belnenex.emediaprc;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.Socket;

public class ImageControl extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, GalleryListener {
	TextView title;
	MyGallery gallery;
	ImageAdapter adapter;
	private Button left;
	private Button upturn;
	private Button right;
	Button play;
	Button stop;
	int position;
	private Thread thread;
	boolean playing;
	boolean finishing;
	boolean itemSelected;
	String path;
	private boolean needCloseSocket;
	BitmapCache bitmapCache;
	boolean loading;
	String previousPath="";
	String nextPath="";
	private boolean isInit = true;
	boolean isPause = true;
	/**
	 * Size limit handed to ImageCache; the cache is cleared in finish.
	 */
	private int cacheMaxSize = 2*1024*1024;
	ReferenceLruCache imageCache = new ImageCache(ImageControl.this,cacheMaxSize);
	ContextApp app;

	/**
	 * Messages 1 and 3 posted here are handled by ImageHandler; message 3 is the one rescheduled
	 * by the selection debounce.
	 */
	Handler handler = new ImageHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview);
		app = (ContextApp)getApplication();


		// Read from the launching intent, defaulting to false; it decides whether finish closes
		// the shared socket.
		needCloseSocket = getIntent().getBooleanExtra("needCloseSocket", false);
		if(app.getFile()==null){
			finish();
		}
		initViews();
		bitmapCache = BitmapCache.getInstance();
	}

	/**
	 * Sends an ImageControl request whose command line is cmd plus a space, so "finish" becomes
	 * ImageControl\r\nfinish \r\n\r\n. Nothing is sent without a socket, and write errors are only
	 * printed.
	 */
	void sendCommand(String cmd){
		Socket socket = app.getSocket();
		if(socket!=null){
			try {
				String req;
				req = "ImageControl\r\n"+cmd+" \r\n\r\n";
				socket.getOutputStream().write(req.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	private void initViews() {
		title = (TextView) findViewById(R.id.title);
		File file = app.getFile();
		if(file!=null){
			title.setText(file.getName());
		}
		gallery = (MyGallery) findViewById(R.id.gallery);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		left = (Button) findViewById(R.id.left);
		left.setOnClickListener(this);
		upturn = (Button) findViewById(R.id.upturn);
		upturn.setOnClickListener(this);
		right = (Button) findViewById(R.id.right);
		right.setOnClickListener(this);
		play = (Button) findViewById(R.id.play);
		play.setOnClickListener(this);
		stop = (Button) findViewById(R.id.stop);
		stop.setOnClickListener(this);
		// Play and stop both start hidden; a play click shows stop and hides play.
		play.setVisibility(View.GONE);
		stop.setVisibility(View.GONE);
		adapter = new ImageAdapter(this,this);
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(this);
		gallery.setScaleOrTranslateListener(this);
		// Selecting the app's current file leads to an onItemSelected that opens it at once,
		// because isInit is still true.
		gallery.setSelection(adapter.indexOf(file));
		// Status polling runs on its own thread from the start; each play click starts one more.
		new Thread(new StatusPollRunnable(this)).start();
	}

	@Override
	public void onClick(View v) {
		// degree stays 0 for play and stop, so only left (270), right (90) and upturn (180)
		// rotate.
		int degree =0;
		switch (v.getId()) {
		case R.id.left:
			degree = 270;
			playing = false;
			// A rotation clears playing and, if an image is still loading, posts message 1.
			if(loading){
				handler.sendEmptyMessage(1);
			}
			break;
		case R.id.right:
			degree = 90;
			playing = false;
			if(loading){
				handler.sendEmptyMessage(1);
			}
			break;
		case R.id.upturn:
			degree = 180;
			playing = false;
			if(loading){
				handler.sendEmptyMessage(1);
			}
			break;
		case R.id.play:
			isPause = false;
			stop.setVisibility(View.VISIBLE);
			play.setVisibility(View.GONE);
			playing = true;
			new Thread(new StatusPollRunnable(ImageControl.this)).start();
			gallery.scaling = false;
			gallery.scrolling = false;
			itemSelected = false;
			// thread keeps only the latest slideshow thread. playing is cleared again by stop,
			// rotations and selections.
			thread = new Thread(new SlideshowRunnable(this));
			thread.start();
			break;
		case R.id.stop:
			playing = false;
			handler.sendEmptyMessage(1);
			break;

		default:
			break;
		}
		// The rotation is applied to the selected local view first, then sent to the peer as
		// rotate <degree>.
		if(degree>0){
			final Object selectedView = gallery.getSelectedView();
			if (selectedView instanceof ZoomImageView) {
				ZoomImageView imageView = (ZoomImageView)selectedView;
				imageView.rotateImage(degree);
			}
			rotateImage(degree);
		}
	}


	/**
	 * Sends Openfile with the encoded path, its MIME type and the encoded neighbour paths. The
	 * neighbour paths are set by onItemSelected, so this should follow a selection.
	 */
	void openFile(File file){
		Socket socket = app.getSocket();
		if(socket!=null){
			try {
				String path = file.getAbsolutePath();
				String request = "Openfile\r\nOpen "+UrlCodec.encodePath(path)+" "+ MimeTypeResolver.getMimeType(path)+" "+UrlCodec.encodePath(previousPath)+" "+UrlCodec.encodePath(nextPath)+"\r\n\r\n";

				socket.getOutputStream().write(request.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	private void rotateImage(int angle){
		Socket socket = app.getSocket();
		if(socket!=null){
			try {
				String req;
				req = "ImageControl\r\nrotate "+angle+"\r\n\r\n";
				socket.getOutputStream().write(req.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	private void scale(float scale,float cx,float cy ){
		Socket socket = app.getSocket();
		if(socket!=null){
			try {
				String req;
				req = "ImageControl\r\nscale "+scale+" "+cx+" "+cy+"\r\n\r\n";
				socket.getOutputStream().write(req.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	private void translate(float tx,float ty,float scale){
		Socket socket = app.getSocket();
		if(socket!=null){
			try {
				String req;
				req = "ImageControl\r\ntranslate "+tx+" "+ty+" "+scale+"\r\n\r\n";
				socket.getOutputStream().write(req.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Returns the text of a single read of at most 128 bytes, decoded with the platform charset.
	 * It returns null without a socket and throws EOFException when the stream has ended.
	 */
	final String getCurrentPos() throws IOException {
		String lines = null;
		Socket socket = app.getSocket();
		if(socket!=null){
			String req;
			req = "ImageControl\r\nimagecurrentpos \r\n\r\n";
			socket.getOutputStream().write(req.getBytes());
			socket.getOutputStream().flush();
			byte[]bytes = new byte[128];
			int count;
			count = socket.getInputStream().read(bytes);
			if(count<0){
				throw new EOFException();
			}
			lines = new String(bytes, 0,count);
		}
		return lines;
	}
	/**
	 * The dialog cannot be dismissed by back; its two buttons are handled by ThemeClickListener
	 * and ImageDialogCancelListener.
	 */
	private void showDesktopDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.dialog_warning).setTitle(R.string.tips)
				.setMessage(String.format(getString(R.string.photo_desktop)))
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new ThemeClickListener(ImageControl.this)).setNegativeButton(R.string.cancel, new ImageDialogCancelListener(ImageControl.this));
		AlertDialog dialog = builder.create();
		dialog.show();
	}


	@Override
	public void finish() {
		finishing = true;
		if (imageCache != null) {
			imageCache.clear();
		}
		// The finish command is sent twice, 100 ms apart, and the calling thread blocks for that
		// pause.
		sendCommand("finish");
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		sendCommand("finish");
		playing = false;
		super.finish();
		// The socket is closed only after super.finish and only when the intent asked for it;
		// close errors are ignored.
		if (needCloseSocket) {
			Socket socket = app.getSocket();
			if(socket!=null){
				try {
					socket.getInputStream().close();
					socket.getOutputStream().close();
					socket.close();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int pos, long id) {
		itemSelected = true;
		playing = false;
		if (loading) {
			handler.sendEmptyMessage(1);
		}
		// With files a, b, c: at pos 0, previousPath is empty and nextPath is b's path; at pos 2,
		// previousPath is b's path and nextPath is empty.
		if(pos>0){
			previousPath =((File) adapter.getItem(pos-1)).getAbsolutePath();
		}else{
			previousPath = "";
		}
		if (pos<adapter.files.size()-1) {
			nextPath =((File) adapter.getItem(pos+1)).getAbsolutePath();
		} else {
			nextPath = "";
		}
		position = pos;
		// The first selection opens immediately; later ones are debounced
		if (isInit) {
			isInit = false;
			handler.sendEmptyMessage(3);
		}else {
			// Selections 200 ms apart keep pushing message 3 back, so it fires 550 ms after the
			// last of them.
			handler.removeMessages(3);
			handler.sendEmptyMessageDelayed(3, 550);
		}
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onLongPress() {
		showDesktopDialog();
	}


	@Override
	public void onScale(float scale, float cx, float cy) {
		scale(scale, cx, cy);
	}


	/**
	 * The scaling argument is ignored; message 1 is posted either way.
	 */
	@Override
	public void onScaling(Boolean scaling) {
		handler.sendEmptyMessage(1);
	}


	@Override
	public void onTranslate(float tx, float ty, float scale) {
		translate(tx, ty, scale);
	}
}

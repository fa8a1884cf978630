/*
 * Remote control screen for media played on the remote side. Every command is a text block written
 * to the socket held by ContextApp: a category line, a command line and a closing blank line; each
 * query reads one reply from that socket and matches Key:value fields with regular expressions.
 * Parsed values land in shared fields, and messages 0, 1 and 2 to uiHandler follow updates to
 * position, volume and duration. initViews starts a ProgressUpdater thread alongside the UI
 * thread. Audio files get a playlist with next, previous and loop modes, while video hides those
 * controls.
 */
package com.belnenex.emediaprc;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Formatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemotePlayer extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    TextView titleView;
    TextView timeView;
    ContextApp app;
    boolean stopReported;
    
    /**
     * Media length; formatTime and the 5000-step seeks treat times as milliseconds.
     */
    int duration;
    int cachedTime;
    int currentPosition;
    /**
     * Volume pair parsed from a CurrentVolume:current/max field of a status reply.
     */
    int currentVolume;
    int maxVolume;
        
    PlaylistAdapter playlistAdapter; 

    /**
     * Position of the playing file in playlistAdapter; only used for audio, where the adapter
     * exists.
     */
    int currentIndex;
    
    /**
     * The formatter writes into timeBuilder, which formatTime empties before each use.
     */
    private StringBuilder timeBuilder;
    private Formatter timeFormatter;
    
    private Thread pollThread;
    
    private ImageButton playButton, pauseButton, rewindButton, fastForwardButton, 
                                       prevButton, nextButton, loopButton, randomButton,loopOneButton;;
    private ListView playlistView;
    SeekBar volumeSeekBar;
    SeekBar progressSeekBar;
    private WifiManager.WifiLock wifiLock;
    
    /**
     * Cycles 1, 2, 0, 1 in toggleLoopMode; each value picks the loop button's background and a
     * toast.
     */
    int loopMode = 1;
    /**
     * Taken from the needCloseSocket intent extra; decides whether finish closes the shared
     * socket.
     */
    private boolean closeSocketOnFinish;    
    boolean pollPosition = true;

    /**
     * Set after a new track is opened or a volume is sent; volatile so a write on one thread is
     * visible to readers on another.
     */
    protected volatile boolean trackChanged;
    
    /**
     * Splits milliseconds into h:mm:ss, or mm:ss under an hour: 3,725,000 gives 3725 s, hours 1,
     * minutes 62 % 60 = 2, seconds 5, so 1:02:05; 65,000 gives 01:05.
     */
    String formatTime(int time) {
    	int seconds = time / 1000;
    	int minutes = (seconds / 60) % 60;
    	int hours = seconds / 3600;
    	seconds = seconds % 60;
    	// The Formatter appends, so without this reset each call would also return every earlier
    	// result.
    	timeBuilder.setLength(0);
    	if(hours > 0){
    		return timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
    	}else{
    		return timeFormatter.format("%02d:%02d", minutes, seconds).toString();
    	}
	}
   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		 final String WIFI_LOCK_TAG = "remote player";
		 // The Wi-Fi lock taken here is released in finish.
		 WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
		 this.wifiLock = manager.createWifiLock(WIFI_LOCK_TAG);
		 wifiLock.acquire();
		 setContentView(R.layout.remoteplayer);		
		 app = (ContextApp) getApplication();
		 File file = app.getFile();		
		 closeSocketOnFinish = this.getIntent().getBooleanExtra("needCloseSocket", false);		 
		 titleView = (TextView )findViewById(R.id.musictitle);
		 if(file != null){
		     String fileName = file.getName();
		 	 titleView.setText(fileName.substring(0, fileName.lastIndexOf(".")));
		 }
		 // initViews must run first: it looks up playlistView and the buttons used by both blocks
		 // below, and it starts the polling thread.
		 initViews();	 
		 // Audio files get a playlist; currentIndex comes from where the opened file sits in it.
		 if (file != null && MimeTypeResolver.getMimeType(file.getName()).contains("audio")) {
			 playlistAdapter = new PlaylistAdapter(this,this);			
			 playlistView.setAdapter(playlistAdapter);
			 if (MainActivity.hasSelectedItem) {
				 playlistView.setSelection(MainActivity.selectedIndex);
			}
			 currentIndex = playlistAdapter.indexOf(file);
		 }
		 
         // Video leaves playlistAdapter null, so the track, loop and list controls are hidden and
         // playNext and playPrevious return early.
         if (file != null && MimeTypeResolver.getMimeType(file.getName()).contains("video")) {
        	 prevButton.setVisibility(View.GONE);
        	 nextButton.setVisibility(View.GONE);
        	 loopButton.setVisibility(View.GONE);
        	 loopOneButton.setVisibility(View.GONE);
        	 randomButton.setVisibility(View.GONE);
        	 playlistView.setVisibility(View.GONE);
		 }		 
		 
	}
	
	volatile boolean newServer = true;
	
	/**
	 * Raised by finish; volatile so threads other than the UI thread see the change.
	 */
	volatile boolean stopRequested;
	
    /**
     * Created together with the activity, so it is bound to the main thread's looper; methods that
     * parse status replies post their updates here by code.
     */
    Handler uiHandler = new PlayerHandler(this);

	
   /**
    * Clears duration and posts message 1 before asking the remote side to open the file; the
    * command line carries the encoded path and its MIME type separated by a space.
    */
   void openFile(File file) {
        duration = 0;
    	uiHandler.sendEmptyMessage(1);
    	
    	if(app.getSocket() != null){
    		try {
				String path = file.getAbsolutePath();    			
				String uri = UrlCodec.encodePath(path); 
				String type = MimeTypeResolver.getMimeType(path); 
				String cmd = "Openfile\r\nOpen " + uri + " " + type + "\r\n\r\n"; 
				app.getSocket().getOutputStream().write(cmd.getBytes());
			} catch (IOException e) {				
				e.printStackTrace();
			}
    	}
    }
	
	 /**
	  * Writes MediaControl, then the command followed by a space, then the blank line that ends
	  * the block; with no socket nothing is sent, and write errors are logged and dropped.
	  */
	 private void sendMediaCommand(String command){
		 if(app.getSocket() != null){
			try {
				String cmd = "MediaControl\r\n" + command + " \r\n" + "\r\n";
				app.getSocket().getOutputStream().write(cmd.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (IOException e) {				
				e.printStackTrace();
			}
		 }
	 }
	 
	/**
	 * No clamping happens here: rewinding from position 3000 sends seekTo -2000.
	 */
	final void seekTo(int position){
		if(app.getSocket() != null){
			try {
				String cmd = "MediaControl\r\n" + "seekTo" + " " + position + "\r\n" + "\r\n"; 
				app.getSocket().getOutputStream().write(cmd.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		 }
	 }
	
	final void setVolume(int volume){
		if(app.getSocket() != null){
			try {
				String cmd = "MediaControl\r\n" + "setVolume" + " " + volume + "\r\n" + "\r\n"; 
				app.getSocket().getOutputStream().write(cmd.getBytes());
				app.getSocket().getOutputStream().flush();
				// Only reached when the write succeeded.
				trackChanged = true;
			} catch (IOException e) {
				
				e.printStackTrace();
			}
     	 }
	 }
	 
     /**
      * Wires every control, creates the time formatter, schedules messages 1 and 2 one second out
      * and starts the ProgressUpdater thread; onCreate calls it once, before any playlist setup.
      */
     private void initViews() {
    	 
    	 pauseButton=(ImageButton)findViewById(R.id.pause);
    	 pauseButton.setOnClickListener(this);
    	 
    	 playButton=(ImageButton)findViewById(R.id.play);
    	 playButton.setOnClickListener(this);
    	 
    	 timeBuilder = new StringBuilder();
    	 timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
    	 
    	 rewindButton=(ImageButton)findViewById(R.id.rew);
    	 rewindButton.setOnClickListener(this);
    	 
    	 fastForwardButton=(ImageButton)findViewById(R.id.ffwd);
    	 fastForwardButton.setOnClickListener(this);
    	 
    	 prevButton=(ImageButton)findViewById(R.id.prev);
    	 prevButton.setOnClickListener(this);
    	 
    	 nextButton=(ImageButton)findViewById(R.id.next);
    	 nextButton.setOnClickListener(this);
    	 
    	 playlistView = (ListView)findViewById(R.id.listmusic);
    	 
    	 loopOneButton = (ImageButton)findViewById(R.id.music_loop_one);
    	 loopOneButton.setOnClickListener(this);
    	 
    	 loopButton=(ImageButton)findViewById(R.id.music_loop);
    	 loopButton.setOnClickListener(this);
    	 
    	 randomButton=(ImageButton)findViewById(R.id.music_random);
    	 randomButton.setOnClickListener(this);
    	 
    	 playlistView.setOnItemClickListener(this);
    	     	 
    	 volumeSeekBar = (SeekBar)findViewById(R.id.volumn_progress);
    	 volumeSeekBar.setProgress(0);
    	 
    	 progressSeekBar = (SeekBar)findViewById(R.id.mediacontroller_progress);
    	 progressSeekBar.setProgress(0);  	  
    	 
    	 uiHandler.sendEmptyMessageDelayed(1, 1000);

    	 volumeSeekBar.setOnSeekBarChangeListener(new SeekOnReleaseListener(this));
    	 progressSeekBar.setOnSeekBarChangeListener(new SeekBarDragListener(this));
    	    	 
    	 pollThread = new Thread(new ProgressUpdater(this));
    	 pollThread.start();
    	 
    	 uiHandler.sendEmptyMessageDelayed(2, 1000);
     }

	
    /**
     * Returns the number after version: in the reply, e.g. 31 for a reply containing version:31.
     * Falls back to 23 with no socket, an I/O error, an ended stream or no match; only the bytes
     * from a single read are examined.
     */
    final int getServerVersion() {
    	int version = 23;

		if(app.getSocket() != null){
			try {
				String cmd = "serverinfo" + "\r\n" + "serverinfo " + "\r\n" + "\r\n"; 
				app.getSocket().getOutputStream().write(cmd.getBytes());
				app.getSocket().getOutputStream().flush(); 
				byte[] buffer = new byte[1024];
				int count = app.getSocket().getInputStream().read(buffer);
				if (count < 0) {
					throw new EOFException();
				}
				String response = new String(buffer, 0, count);
				
				Pattern pattern = Pattern.compile("version:(\\d+)");
				Matcher matcher = pattern.matcher(response);
				if (matcher.find()) {
					version = Integer.valueOf(matcher.group(1));					
				}
				
				return version;
			} catch (IOException ex){
				
			}
		}

		return version; 
	}
	
	final int getPlaybackPosition() {
		// A failed query returns the last polled position; the status codes below 0 are not positions.
		 int position = Math.max(currentPosition, 0);
		
		if(app.getSocket() != null){
			try {               
				String cmd = "MediaControl\r\n" + "getCurrentPos" + " " + "\r\n" + "\r\n"; 
				app.getSocket().getOutputStream().write(cmd.getBytes());
				app.getSocket().getOutputStream().flush();
				// The reply must be nothing but digits within 10 bytes, e.g. 12345; anything else
				// throws and the fallback is returned.
				byte[] buffer = new byte[10];
				int count = app.getSocket().getInputStream().read(buffer);
				String response = new String(buffer, 0, count);
				position = Integer.valueOf(response);
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
		
		return position; 
	}

    /**
     * Returns CurrentPosition, which may be negative, or 0 when it is missing or the query fails;
     * it also stores volume and duration and posts messages 1 and 2. The reply
     * CurrentPosition:5000 CurrentVolume:7/15 MediaDuration:180000 returns 5000 and sets 7, 15 and
     * 180000.
     */
    final int queryPlaybackStatus(){
        int position = 0;
    	
    	if(app.getSocket() != null){
    		try {
    			String cmd = "MediaControl" + "\r\n" + "getCurrentPosition " + "\r\n" + "\r\n";    			
    			app.getSocket().getOutputStream().write(cmd.getBytes());
    			app.getSocket().getOutputStream().flush(); 
    			
    			byte[] buffer = new byte[512];
    			int count = app.getSocket().getInputStream().read(buffer);
    			String response = new String(buffer, 0, count);
    			
    			Pattern pattern = Pattern.compile("CurrentPosition:(-?\\d+)");
    			Matcher matcher = pattern.matcher(response);
    			if (matcher.find()) {
    				position = Integer.valueOf(matcher.group(1));
    			}
    			pattern = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
    			matcher = pattern.matcher(response);
    			if (matcher.find()) {
    				currentVolume = Integer.valueOf(matcher.group(1));
    				maxVolume = Integer.valueOf(matcher.group(2));
    				uiHandler.sendEmptyMessage(1);
    			}
    			pattern = Pattern.compile("MediaDuration:(\\d+)");
    			matcher = pattern.matcher(response);
				if (matcher.find()) {
					duration = Integer.valueOf(matcher.group(1));
					uiHandler.sendEmptyMessage(2);
				}
    		} catch (Exception ex){
    			ex.printStackTrace();
    		}
    	}
    	
    	return position;
    }
	
	/**
	 * Plain-integer reply of at most 10 bytes; 0 with no socket or when it does not parse. The
	 * duration field is not touched.
	 */
	final int getDuration(){
		 int duration = 0;
		
		if(app.getSocket() != null){
			try {
				String cmd = "MediaControl\r\n" + "getDuration" + " " + "\r\n" + "\r\n";				
				app.getSocket().getOutputStream().write(cmd.getBytes());
				app.getSocket().getOutputStream().flush(); 
				byte[] buffer = new byte[10];
				int count = app.getSocket().getInputStream().read(buffer);
				String response = new String(buffer, 0, count);
				duration = Integer.valueOf(response);
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
		
		return duration; 
	 }
	
	 /**
	  * Parses the same status fields the other way round: position and volume are stored, with
	  * messages 0 and 1, while the duration is only returned because the local variable shadows
	  * the field. Returns 0 when it is missing or on error.
	  */
	 final int getMediaDuration(){ 
		int duration = 0;
		
		if(app.getSocket() != null){
			try {
				String cmd = "MediaControl" + "\r\n" + "getMediaDuration " + "\r\n" + "\r\n"; 				
				app.getSocket().getOutputStream().write(cmd.getBytes());
				app.getSocket().getOutputStream().flush(); 
				
				byte[] buffer = new byte[1024];
				int count = app.getSocket().getInputStream().read(buffer);
				String response = new String(buffer, 0, count);
				
				Pattern pattern = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher matcher = pattern.matcher(response);
				if (matcher.find()) {
					currentPosition = Integer.valueOf(matcher.group(1));
					uiHandler.sendEmptyMessage(0);
				}
				pattern = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				matcher = pattern.matcher(response);
				if (matcher.find()) {
					currentVolume = Integer.valueOf(matcher.group(1));
					maxVolume = Integer.valueOf(matcher.group(2));
					uiHandler.sendEmptyMessage(1);
				}
				pattern = Pattern.compile("MediaDuration:(\\d+)");
				 matcher = pattern.matcher(response);
				if (matcher.find()) {
					duration = Integer.valueOf(matcher.group(1));
				}
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
		
		return duration;
	 }
	
    @Override
    public void onClick(View v) {     
    	final int id = v.getId();
    	switch(id){
    	// Play and pause swap which of the two buttons is visible.
    	case R.id.play:
    		sendMediaCommand("play");
    		playButton.setVisibility(View.GONE);
    		pauseButton.setVisibility(View.VISIBLE);
    		break;
    	// All three mode buttons advance the same cycle.
    	case R.id.music_loop:    	
    	case R.id.music_loop_one:    
    	case R.id.music_random:    	
    		toggleLoopMode();
    		break;
    	case R.id.prev:
    		playPrevious();
    		break;
    	case R.id.rew:
    		// Queries the live position first, then seeks 5000 back or ahead of it.
    		seekTo(getPlaybackPosition() - 5000);
    		break;
    	case R.id.pause:
    		sendMediaCommand("pause");
    		playButton.setVisibility(View.VISIBLE);
    		pauseButton.setVisibility(View.GONE);
    		break;
    	case R.id.ffwd:
    		seekTo(getPlaybackPosition() + 5000);
    		break;
    	case R.id.next:
    		playNext();
    		break;
    	}   	
    }

    /**
     * Only loopButton's background changes, whichever of the three buttons was pressed.
     */
    private void toggleLoopMode(){
		loopMode++; 
		if(loopMode > 2){
			loopMode = 0;
		}
		switch(loopMode){
		case 0:   
			loopButton.setBackgroundResource(R.drawable.play_loop_spec);		
			Toast.makeText(this, R.string.keep, Toast.LENGTH_SHORT).show();	
			break;
		case 1:
			loopButton.setBackgroundResource(R.drawable.play_loop_sel);
			Toast.makeText(this, R.string.goon, Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(this, R.string.random, Toast.LENGTH_SHORT).show();
			loopButton.setBackgroundResource(R.drawable.play_random_sel); 
			break;
		}
	}

	/**
	 * Wraps from the last item to 0, e.g. index 3 of 4 becomes 0; an index outside the list stays
	 * unchanged.
	 */
	final void playNext()
    {
		if (playlistAdapter == null) return;
    	    if(currentIndex == playlistAdapter.items.size()-1){
    			currentIndex = 0;   			
    		}else{
    			if(currentIndex < playlistAdapter.items.size()-1 && currentIndex >= 0){
    				currentIndex += 1;
    			}
    		}

    		File file = (File) playlistAdapter.getItem(currentIndex);
    		openFile(file);   		
    		// Shows the full file name with its extension, unlike onCreate and onItemClick.
    		titleView.setText(file.getName());      		
    		playlistAdapter.notifyDataSetChanged();  		
    		trackChanged = true;
   }
    /**
     * No wrap-around: at index 0 only a toast appears and nothing is opened.
     */
    final void playPrevious()
    {
    	if (playlistAdapter == null) return;
    	if(currentIndex <= playlistAdapter.items.size()-1 && currentIndex >= 1){
    		currentIndex -= 1;

    		File file = (File) playlistAdapter.getItem(currentIndex);
    		openFile(file);   		
    		titleView.setText(file.getName());      		
    		playlistAdapter.notifyDataSetChanged();  		
    		trackChanged = true;
    	}else{
    		Toast.makeText(this, R.string.firstplay, Toast.LENGTH_LONG).show();
    	}
    }
    
    
    // Reads and discards pending input until the socket times out or the stream ends.
    void drainSocket() {
    	if(app.getSocket() != null){
    		byte[] buffer = new byte[1024];
    		try {
    			while(true){
    				// Sets a 500 ms read timeout on each pass and leaves it in place afterwards;
    				// the resulting timeout exception is what normally ends the loop.
    				app.getSocket().setSoTimeout(500);
    				if(app.getSocket().getInputStream().read(buffer) < 0){
    					return;
    				}
    			}
    		} catch(IOException ex){
    			
    		}
    	}
    }
    

	/**
	 * Returns the raw reply of up to 10 bytes, or 0/0 with no socket or on failure.
	 */
	public String getVolume() {
		if(app.getSocket() != null){
			try {
				String cmd = "MediaControl\r\n" + "getVolume" + " " + "\r\n" + "\r\n";
				app.getSocket().getOutputStream().write(cmd.getBytes());
				app.getSocket().getOutputStream().flush(); 
				byte[] buffer = new byte[10];
				int count = app.getSocket().getInputStream().read(buffer);
				String response = new String(buffer, 0, count);
				return response;
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
		return "0/0";
	}
	
	 /**
	  * Stores position and duration from the reply, with messages 0 and 2, and returns just the
	  * current/max part of a CurrentVolume field, e.g. 7/15. Without that field the whole reply is
	  * returned, and 0/0 on failure; the local String shadows the int field of the same name.
	  */
	 public String getCurrentVolume() {
		 String currentVolume = "0/0";
		 
		 if(app.getSocket() != null){
				try {
					String cmd = "MediaControl\r\n" + "getCurrentVolume" + " " + "\r\n" + "\r\n"; 
					app.getSocket().getOutputStream().write(cmd.getBytes());
					app.getSocket().getOutputStream().flush();
					byte[] buffer = new byte[1024];
					int count = app.getSocket().getInputStream().read(buffer);
					
					currentVolume = new String(buffer, 0, count);
					
					Pattern pattern = Pattern.compile("CurrentPosition:(-?\\d+)");
					Matcher matcher = pattern.matcher(currentVolume);
					if (matcher.find()) {
						currentPosition = Integer.valueOf(matcher.group(1));
						uiHandler.sendEmptyMessage(0);
					}
					
					pattern = Pattern.compile("MediaDuration:(\\d+)");		           	
					matcher = pattern.matcher(currentVolume);
					if (matcher.find()) {
						duration = Integer.valueOf(matcher.group(1));
						uiHandler.sendEmptyMessage(2);
					}
					
						pattern = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				       	matcher = pattern.matcher(currentVolume);
				       	  if (matcher.find()) {
							currentVolume = matcher
									.group(0).replace("CurrentVolume:","");
						}           	
					 
				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
		 
		return currentVolume;
	}
    
    /**
     * Stop and finish this Activity
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
    	// Release errors, such as a lock that is no longer held, are ignored so shutdown
    	// continues.
    	try {
    		wifiLock.release();
    	} catch(Exception ex) {
    		
    	}
	    // The finish command is sent twice, 200 ms apart, with stopRequested set each time; the
	    // sleep blocks the calling thread.
	    sendMediaCommand("finish");    	
	    stopRequested = true;	
	    
	   
	    try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			
			e.printStackTrace();
		}	    
	    sendMediaCommand("finish");	   
	    stopRequested = true;	      
        
        super.finish();
        
        // The shared socket is closed only when the starting intent asked for it, after
        // super.finish has run.
        if(closeSocketOnFinish && app.getSocket() != null){
        	try {
				app.getSocket().getInputStream().close();
				app.getSocket().getOutputStream().close();
				app.getSocket().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        
    }

    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// Plays the tapped row directly and shows its name without the extension.
    	currentIndex = position;
		File file = (File) playlistAdapter.getItem(currentIndex);
		playlistAdapter.notifyDataSetChanged();
    	openFile(file);     	
    	String fileName = file.getName();
    	titleView.setText(fileName.substring(0, fileName.lastIndexOf(".")));    	
    	trackChanged = true;
    }


}

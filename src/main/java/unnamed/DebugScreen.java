/*
 * Shows a scrolling debug log with a status line across the top. Each logged line is timestamped,
 * echoed to standard output and appended as a text item, and the oldest items are dropped once a
 * cap is reached. A timer task rebuilds the connection status every half second into a char array
 * that paint draws, so the timer thread and paint share statusChars and statusLength. Menu
 * commands run garbage collection, clear the log, pick a file, show a device and record store
 * report, or exit the app.
 */
package unnamed;

import Main.MORANGE;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class DebugScreen extends ItemForm implements FileCallback {
    private Timer timer;
	/**
	 * Reused for every status rebuild; it is emptied at the start of each tick rather than
	 * reallocated.
	 */
	private StringBuffer statusBuffer = new StringBuffer();
	/**
	 * Fixed copy of up to 100 status chars read by paint; longer status text is cut to this
	 * length.
	 */
	private char[] statusChars = new char[100];
	/**
	 * Number of valid chars in statusChars; stays 0 until the first timer tick, so nothing is
	 * drawn before then.
	 */
	private int statusLength;

	private Command gcCommand;
	private Command infoCommand;
	private Command clearCommand;
	private Command fileCommand;
	private Command exitCommand;

	/**
	 * Cap on kept log items, 500 in verbose mode and 100 otherwise; it is read once at class load,
	 * so MORANGE.instance must already exist.
	 */
	private static final int MAX_LINES = MORANGE.instance.verbose ? 500 : 100;

	public DebugScreen() {
		super("Debug", null, true);
		// Presized to the char array length so typical status text does not grow the buffer on
		// each tick.
		statusBuffer.ensureCapacity(statusChars.length);

		// menu commands
		this.gcCommand = new MenuCommand("GC", Command.SCREEN, 0);
		this.infoCommand = new MenuCommand("Info", Command.SCREEN, 1);
		this.clearCommand = new MenuCommand("Clear", Command.SCREEN, 2);
		this.fileCommand = new MenuCommand("File", Command.SCREEN, 3);
    	this.exitCommand = new MenuCommand("Exit", Command.SCREEN, 4); 
    	this.timer = new Timer();
        // refreshes the status line every 500 ms while the screen is visible
        TimerTask timerTask = new TimerTask() {
            public final void run() {
                if (DebugScreen.this.isVisible()) {
                    DebugScreen.this.statusBuffer.delete(0, DebugScreen.this.statusBuffer.length());
                    // For example, state 2 with 15 in and 7 out builds "[2/i15/o7]", which is 10
                    // chars long and is copied whole.
                    DebugScreen.this.statusBuffer.append("[").append(MORANGE.instance.connectionState).append("/");  
                    DebugScreen.this.statusBuffer.append("i").append(MORANGE.instance.connection.getInCount()).append("/");
                    DebugScreen.this.statusBuffer.append("o").append(MORANGE.instance.connection.getOutCount()).append("]");
                    // Clamps the copy to the array size so getChars never writes past statusChars;
                    // paint then draws exactly statusLength chars.
                    DebugScreen.this.statusLength = Math.min(DebugScreen.this.statusChars.length, DebugScreen.this.statusBuffer.length());
                    DebugScreen.this.statusBuffer.getChars(0, DebugScreen.this.statusLength, DebugScreen.this.statusChars, 0);
                    DebugScreen.this.refresh();
                }
            }
        };
        this.timer.schedule(timerTask, 0, 500);
	}
	
	public final void onShow() {
		super.onShow();
	}

	public static boolean isForeground() {
		// Compares against the app's debug screen held by MORANGE, not this instance, and is true
		// only while that screen is current.
		if (AlertScreen.current == MORANGE.instance.debugScreen) {
			return true;
		}
		return false;
	}

	/**
	 * FileCallback stubs: no data is supplied for upload, and upload slices and results are
	 * ignored.
	 */
	public final byte[] readChunk(int offset, int max, Object lock, int[] total) {
		return null;
	}

	public final byte onUploadSlice(String key, String md5, String fileName, int size, int offset, byte[] slice, Object lock) {
		return 0;
	}

	public final void onResult(String url, String name, byte code) {
	}
	
	public final void onDataReceived(String filename, byte[] bytes) {
		log("Filename: " + filename);
		// A null array is logged as size 0 instead of failing.
		log("FileBytes: " + (bytes == null ? 0 : bytes.length));
	}

	public final void onFilePicked(String url, String name, int size, long modified) {
	}

	public final void paint(Graphics g) {
		super.paint(g);
        g.setFont(Icons.menuFont);
		g.setColor(0xffffff);
		// Blanks a band one line high across the top in white, then draws the status chars over it
		// at x 32.
		g.fillRect(0, 0, screenWidth, lineHeight);
        g.setColor(Theme.debugTextColor);
		g.drawChars(this.statusChars, 0, this.statusLength, 32, 0, 0);
	}

	public final void logException(Exception e) { log(e.toString()); }

	public final void log(String txt) { logLine(txt); }

	/**
	 * Trims before adding, so the list settles at MAX_LINES + 1 items: with a cap of 100 and 101
	 * items, one item is removed and the new line brings the count back to 101.
	 */
	public final void logLine(String txt) {
		String str = "[" + MORANGE.instance.timestamp + "] " + txt;
		System.out.println(str);

		// Holds the items lock while removing, so trimming does not interleave with other code
		// that locks the same vector.
		synchronized(this.items) {
			beginUpdate();
			while(super.items.size() > MAX_LINES) super.items.removeElementAt(0);
		}
		addText(str);
	}

	public final void addCommands(Vector cmds) {
		addCommand(cmds, this.gcCommand);
 		addCommand(cmds, this.infoCommand);
		addCommand(cmds, this.clearCommand);
		addCommand(cmds, this.fileCommand);
		addCommand(cmds, this.exitCommand);
	}
	
	/**
	 * Returns true for each of the five commands and false for anything else, so the caller can
	 * handle it.
	 */
	public final boolean handleCommand(Command cmd) {
		if(cmd == this.gcCommand) {
			System.gc();
	        MORANGE.instance.logMemory();
		}
		else if(cmd == this.clearCommand) {
			clear();
		}
		else if (cmd == fileCommand) {
		    // Asks for a .jpg pick only when a file implementation can be loaded; this screen is
		    // passed as the callback.
		    if (FileSupport.loadFileImpl(true) != null) FileSupport.getFileImpl().pickFile(this, new String[]{".jpg"}, 0);
		}
		else if(cmd == this.infoCommand) {
	        ItemForm frm = new ItemForm("Info", null, true);
	        frm.clear();
	        frm.addText("Platform: " + MORANGE.getSystemProperty("microedition.platform")); 
	        frm.addText("device.model: " + MORANGE.getSystemProperty("device.model")); 
	        frm.addText("device.name: " + MORANGE.getSystemProperty("device.name"));
	        frm.addText("software.version: " + MORANGE.getSystemProperty("software.version"));
	        
	        frm.addText("Configuration: " + MORANGE.getSystemProperty("microedition.configuration"));
	        frm.addText("Profiles: " + MORANGE.getSystemProperty("microedition.profiles"));
	        frm.addText("Encoding: " + MORANGE.getSystemProperty("microedition.encoding"));
	        frm.addText("Locale: " + MORANGE.getSystemProperty("microedition.locale"));
	        frm.addText("Battery: " + MORANGE.getSystemProperty("batterylevel"));
	        frm.addText("MSISDN: " + MORANGE.getSystemProperty("MSISDN"));
	        frm.addText("CellID: " + MORANGE.getSystemProperty("CellID"));
	        frm.addText("Cell-ID: " + MORANGE.getSystemProperty("Cell-ID"));
	        frm.addText("com.sonyericsson.net.cellid: " + MORANGE.getSystemProperty("com.sonyericsson.net.cellid"));
	        frm.addText("com.sonyericsson.net.lac: " + MORANGE.getSystemProperty("com.sonyericsson.net.lac"));
	        frm.addText("com.sonyericsson.net.cmcc: " + MORANGE.getSystemProperty("com.sonyericsson.net.cmcc"));
	        frm.addText("com.sonyericsson.net.cmnc: " + MORANGE.getSystemProperty("com.sonyericsson.net.cmnc"));
	        frm.addText("Resolution: " + screenWidth + "x" + screenHeight);

	        frm.addText("com.nokia.mid.cellid: " + MORANGE.getSystemProperty("com.nokia.mid.cellid"));
	        frm.addText("com.nokia.mid.memoryramfree: " + MORANGE.getSystemProperty("com.nokia.mid.memoryramfree"));
	        frm.addText("com.nokia.mid.batterylevel: " + MORANGE.getSystemProperty("com.nokia.mid.batterylevel"));
	        frm.addText("com.nokia.mid.countrycode: " + MORANGE.getSystemProperty("com.nokia.mid.countrycode"));
	        frm.addText("com.nokia.mid.networkavailability: " + MORANGE.getSystemProperty("com.nokia.mid.networkavailability"));
	        frm.addText("com.nokia.mid.networkid: " + MORANGE.getSystemProperty("com.nokia.mid.networkid"));
	        frm.addText("com.nokia.mid.imsi: " + MORANGE.getSystemProperty("com.nokia.mid.imsi"));
	        // Reading IMEI is wrapped, so an exception there drops only that line and the report
	        // goes on.
	        try {
		        frm.addText("IMEI: " + MORANGE.getSystemProperty("IMEI"));
	        } catch (Exception e) {}
	        
	        frm.addText("Alpha: " + MORANGE.instance.display.numAlphaLevels());
	        frm.addText("FontBaseY: " + Icons.fontBaseY);
	        frm.addText("TotalMemory: " + Dialogs.runtime.totalMemory());
	        frm.addText("SnapshotEncodings: " + MORANGE.getSystemProperty("video.snapshot.encodings"));
	        frm.addText("AudioEncodings: " + MORANGE.getSystemProperty("audio.encodings"));
			String[] stores = RecordStore.listRecordStores();
			// listRecordStores returns null when the suite owns no stores
			if (stores == null) {
				stores = new String[0];
			}
			frm.addText("Stores: " + stores.length);
	        frm.addText("DecodedImages: " + ImageLoader.getDecodedCount());
			frm.addSeparator();

			for(int i=0; i<stores.length; i++) {
				try {
					// Opens each store without creating it; a failure on one store is logged and
					// the loop moves on to the next.
					RecordStore rs = RecordStore.openRecordStore(stores[i], false);
					if (rs != null) {
						// Stores are numbered from 1 in the report.
						frm.addText("" + (i + 1) + " " + stores[i]);
						frm.addText("NumRec: " + rs.getNumRecords());
						frm.addText("StoreSize: " + rs.getSize());
						frm.addText("SizeToGrow: " + rs.getSizeAvailable());
						frm.addSeparator();
						rs.closeRecordStore();
					}
				}
				catch(Exception e) {
					log("Info: " + stores[i] + ". " + e);
				}
			}
			frm.show();
		}
    	else if (cmd == this.exitCommand) {
    		MORANGE.instance.destroyApp(true);
    	}
		else return false;

		return true;
	}
	
	/**
	 * Closes the log screen, then hands control back to the app through goOn.
	 */
	public final void onDismiss() {
	    close();
	    MORANGE.instance.goOn();
	} 
}

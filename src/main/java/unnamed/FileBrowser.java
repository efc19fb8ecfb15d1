/*
 * Lets the user browse local storage through the JSR-75 FileConnection API in order to save a
 * download into a chosen folder, pick a file (its bytes or only its path), or upload a file in
 * slices. The public entry points saveFile, pickFile, pickFilePath and upload first clear
 * per-operation state with resetState and set opMode. They then either start a background thread
 * or, when picking with no filter, ask the user to choose a media type. Folder listings go through
 * navigateTo, listDirectory and buildItems, and media listings go through showFiles, loadThumbsDir
 * and listFilesRecursive, with thumbnails read from index files when MORANGE.platform is set.
 * Choosing a file opens a preview whose Use file command hands a FileEntry to the FileCallback,
 * while OK starts run, which dispatches to downloadFile or uploadFile by opMode.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Serves as its own ListHost for the rows and as the Runnable for transfers. One instance holds
 * the state of one operation at a time, because every entry point begins with resetState.
 */
public final class FileBrowser extends ItemForm implements ListHost, Runnable {
	private final MenuCommand okCommand = new MenuCommand(0, "OK", Command.OK, 1, null);
	private final MenuCommand closeCommand = new MenuCommand(0, "Close", Command.BACK, 1000, null);
	/**
	 * Characters typed so far for name filtering; handleKey appends to it or trims it, and any
	 * other key clears it.
	 */
	private final StringBuffer typed = new StringBuffer();
	/**
	 * Folder currently shown; an entry with null path and name stands for the list of storage
	 * roots. Its full path is persisted under FC_LAST_PATH.
	 */
	private FileEntry currentDir = null;
	/**
	 * The ".." row, inserted at the top by navigateTo whenever currentDir is not a root; selecting
	 * it navigates to the parent.
	 */
	private FileItem parentItem = new FileItem(this, "..", "", "", 1, Icons.get(Icons.UP), null);
	/**
	 * Row appended only in OP_SAVE mode; selecting it acts like OK and starts the download into
	 * currentDir.
	 */
	private MessageItem saveItem = new MessageItem(this);

	private MenuCommand refreshCommand;
	private MenuCommand openCommand;
	private MenuCommand useFileCommand;
	private MenuCommand backCommand;
	/**
	 * Choices offered by dispatchStart when picking with no filter; handleCommand maps Image,
	 * Video and Audio to filterMode 1, 2 and 4, the bits tested in showFiles.
	 */
	private static final MenuCommand filterImage = new MenuCommand(0, "Image", Command.SCREEN, 0, null);
	private static final MenuCommand filterVideo = new MenuCommand(0, "Video", Command.SCREEN, 1, null);
	private static final MenuCommand filterAudio = new MenuCommand(0, "Audio", Command.SCREEN, 2, null);
	private static final MenuCommand filterAny = new MenuCommand(0, "Any", Command.SCREEN, 3, null);
	private static final MenuCommand cancelCommand = new MenuCommand(0, "Cancel", Command.SCREEN, 4, null);

	/**
	 * Values for opMode. run acts only on OP_SAVE and OP_UPLOAD, while buildItems and showPreview
	 * also branch on OP_SAVE and OP_PICK.
	 */
	private static final byte OP_NONE = 0;
	private static final byte OP_SAVE = 1;
	private static final byte OP_PICK = 2;
	private static final byte OP_PICK_PATH = 3;
	private static final byte OP_UPLOAD = OP_PICK_PATH + 1;

	private byte opMode;
	/**
	 * Name the download is saved under; createFile keeps only its last path segment.
	 */
	private String remotePath;
	/**
	 * Expected download length; downloadFile copies it into the one-element array that readChunk
	 * receives and that the completion test reads.
	 */
	private int fileSize;
	private FileCallback listener;
	private String[] filters;
	private String uploadPath;
	private int uploadOffset;
	private String uploadKey;
	/**
	 * Two-element exchange array for a save. downloadFile stores the created connection and its
	 * URL there, and onClose stores nulls, so a waiting caller is always woken.
	 */
	private Object[] resultSlot;
	/**
	 * Bit mask of media kinds, where 1 is image, 2 is video and 4 is audio; 0 means the plain
	 * folder browser.
	 */
	private int filterMode;

	public FileBrowser() {
		super(Strings.get("Local Files"), null, false);
		saveItem.setText(Strings.get("Save to here"));
		saveItem.setFlags(FormItem.DEFAULT_FLAGS);
		saveItem.setKind("url");

		// Priorities are derived from okCommand's, so Open gets one less than OK and Refresh one
		// more.
		openCommand = new MenuCommand(0, "Open", Command.SCREEN, okCommand.getPriority() - 1, null);
		refreshCommand = new MenuCommand(0, "Refresh", Command.SCREEN, okCommand.getPriority() + 1, null);
		useFileCommand = new MenuCommand(0, "Use file", Command.SCREEN, 0, null);
		backCommand = new MenuCommand(0, "Back", Command.SCREEN, 1000, null);
		// Restores the last visited folder from its stored full URL.
		currentDir = parseDirPath(Prefs.get("FC_LAST_PATH"));
	}

	/**
	 * Splits a path into a parent path and a last segment, keeping a trailing slash on both. For
	 * parts root1, photos and 2020, the loop builds path root1/photos/ and name 2020/. A single
	 * part becomes a root entry with a null path, and no parts give the roots entry.
	 */
	private static FileEntry parseDirPath(String path) {
		path = StringUtil.removePrefix(path, "file:///");
		String[] parts = StringUtil.split(path, "/");
		if (parts == null || parts.length == 0) {
			return new FileEntry(null, null, null, 0, 0);
		} else if (parts.length == 1) {
			return new FileEntry(null, parts[0] + "/", null, 0, 0);
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < parts.length - 1; ++i) {
			sb.append(parts[i]).append('/');
		}
		String dir = sb.toString();
		String name = parts[parts.length - 1] + "/";
		return new FileEntry(dir, name, null, 0, 0);
	}

	/**
	 * Folders under each root that may hold the thumbnail index pair; openThumbsFile's medium
	 * result picks index 0 or 1.
	 */
	private static final String[] mediaDirs = {
	    "appdata/rim/media/",
	    "Blackberry/System/Media/",
	};

	/**
	 * Reads a per-folder thumbnail file and sets the image of each already listed item whose entry
	 * appears in it. entries and items are index-aligned, because buildItems fills loaded and
	 * filtered together. Records whose entry is not listed, or was already given an image, are
	 * skipped using their declared sizes.
	 */
	private void readThumbsFile(FileEntry thumbsFile, Vector entries, Vector items, boolean asImages) {
		if (MORANGE.platform == null) { return; }
		FileConnection con = openConnection(thumbsFile.getFullPath(), Connector.READ);
		if (con == null) { return; }
		if (con.isDirectory()) {
			try { con.close(); } catch (Exception e) { }
			return;
		}
		InputStream in = null;
		try {
			in = con.openInputStream();
			byte[] data = null;
			boolean needSkip = true;
			Vector loaded = new Vector();

			// One byte is read before each record, and end of stream ends the loop. Five further
			// bytes are skipped once, before the first record only.
			while (in.read() != -1) {
				if (needSkip) {
					Dialogs.skip(in, 5);
					needSkip = false;
				}
				String fullPath = StringUtil.fromBytes(Dialogs.readBytes(in));
				Dialogs.skip(in, 1);
				Dialogs.skip(in, 8);
				Dialogs.skip(in, 3);
				// itemSize counts the bytes left in the record. It is reduced by each part
				// consumed after it (1 skipped byte, 4 for dataSize, then the data), so the final
				// skip lands exactly on the next record.
				int itemSize = Dialogs.readInt(in);
				Dialogs.skip(in, 1);
				itemSize--;
				int dataSize = Dialogs.readInt(in);
				itemSize -= 4;

				FileEntry fe = new FileEntry(thumbsFile.path, fullPath, null, 0, 0);
				// Vector.indexOf compares with FileEntry.equals, and the entry is built with the
				// thumbs file's own folder so that it can equal a listed entry.
				int index = entries.indexOf(fe);
				if (index < 0 || loaded.contains(fe)) {
					Dialogs.skip(in, dataSize);
					itemSize -= dataSize;
					Dialogs.skip(in, itemSize);
					continue;
				}

				data = new byte[dataSize];
				Dialogs.readFully(in, data);
				itemSize -= dataSize;

				// PNG data becomes the thumbnail; any other data falls back to the type icon for
				// the name.
				Image img = ImageLoader.isPng(data, 0) ? MORANGE.platform.createImage(data) : Dialogs.iconFor(fe.name);

				// Only FileItems are added to loaded, so a later record for an ImageItem replaces
				// its image again.
				Object o = items.elementAt(index);
				if (o instanceof FileItem) {
					FileItem item = (FileItem)o;
					item.setImage(img);
					loaded.addElement(fe);
				} else if (o instanceof ImageItem) {
					ImageItem item = (ImageItem)o;
					item.setImage(img);
				}
				Dialogs.skip(in, itemSize);
			}
		} catch (Exception e) {
			MORANGE.log("BB.MLFT: " + thumbsFile.getFullPath() + " " + e);
		} finally {
			try { in.close(); } catch (Exception e) { }
		}
		try { con.close(); } catch (Exception e) { }
	}

	/**
	 * Opens pathA, falling back to pathB, and reports which one was used through medium[0]: 0 for
	 * pathA, 1 for pathB, and -1 with a null result when neither exists as a file. The caller owns
	 * and closes the returned connection.
	 */
	private FileConnection openThumbsFile(String pathA, String pathB, int[] medium) {
		FileConnection con = openConnection(pathA, Connector.READ);
		medium[0] = 0;
		if (con == null || !con.exists()) {
			medium[0] = -1;
			try { if (con != null) { con.close(); } } catch (Exception e) { }
			con = openConnection(pathB, Connector.READ);
			medium[0] = 1;
			if (con == null || !con.exists()) {
				medium[0] = -1;
				try { if (con != null) { con.close(); } } catch (Exception e) { }
				return null;
			}
		}
		if (con.isDirectory()) {
			medium[0] = -1;
			try { con.close(); } catch (Exception e) { }
			return null;
		}
		return con;
	}

	/**
	 * Lists images from the thumbnail index pair under one root, using the stored thumbnails as
	 * icons. The .key file gives a count followed by record offsets into the .dat file in the same
	 * media folder. The offsets are sorted so that the .dat stream is read forward once, with
	 * skips. Returns false only when the index cannot be found or read or the data file cannot be
	 * opened; read errors after that still return true.
	 */
	private boolean loadThumbsDir(String dirPath, Vector items, boolean asImages) {
		int[] medium = {-1};
		FileConnection container = openThumbsFile(dirPath + mediaDirs[0] + "thumbs116x116.key",
		                                          dirPath + mediaDirs[1] + "thumbs116x116.key", medium);
		if (container == null || medium[0] < 0) {
			try { if (container != null) { container.close(); } } catch (Exception e) { }
			return false;
		}

		InputStream in = null;
		FileConnection con = null;
		int[] offsets = null;
		try {
			in = container.openInputStream();
			Dialogs.skip(in, 5);
			Dialogs.skip(in, 4);
			// Each index entry is 4 skipped bytes followed by an 8-byte offset narrowed to int.
			int totalItems = Dialogs.readInt(in);
			offsets = new int[totalItems];
			for (int i = 0; i < totalItems; ++i) {
				Dialogs.skip(in, 4);
				offsets[i] = (int)Dialogs.readLong(in);
			}
		} catch (Exception e) {
			MORANGE.log("BB.OISB1: " + dirPath + " " + e);
		} finally {
			try { in.close(); } catch (Exception e) { }
		}
		try { container.close(); } catch (Exception e) { }
		container = null;
		if (offsets == null) { return false; }

		con = openConnection(dirPath + mediaDirs[medium[0]] + "thumbs116x116.dat",
		                     Connector.READ);
		if (con == null) { return false; }

		// sort the item offsets ascending
		for (int i = 0; i < offsets.length - 1; ++i) {
			for (int j = i + 1; j < offsets.length; ++j) {
				if (offsets[i] > offsets[j]) {
					int tmp = offsets[j];
					offsets[j] = offsets[i];
					offsets[i] = tmp;
				}
			}
		}

		Vector loaded = new Vector();
		try {
			in = con.openInputStream();
			int offset = 0;

			for (int i = 0; i < offsets.length; ++i) {
				// offset tracks the stream position, so step is the gap from the end of the
				// previous record to the start of the next one.
				int step = offsets[i] - offset;
				Dialogs.skip(in, step);
				offset += step;

				Dialogs.skip(in, 5);
				offset += 5;
				// The path length is the sum of two ints read back to back.
				int fullPathSize = Dialogs.readInt(in) + Dialogs.readInt(in);
				offset += 8;
				int dataSize = Dialogs.readInt(in);
				offset += 4;

				Dialogs.skip(in, 13);
				offset += 13;

				byte[] path = new byte[fullPathSize];
				Dialogs.readFully(in, path);
				offset += fullPathSize;
				String relPath = null;

				// entries starting with 0xff hold a name relative to the media folder
				if (path[0] == (byte)0xff) {
					// The decoded name is appended to the media folder that openThumbsFile found,
					// so relPath stays relative to the root.
					relPath = mediaDirs[medium[0]] + StringUtil.decode(path, 21, path.length - 21);
				} else {
					relPath = StringUtil.fromBytes(path);
				}

				// Records that fail the suffix filter have their data skipped, which keeps offset
				// in step with the stream.
				if (!matchesFilter(relPath)) {
					Dialogs.skip(in, dataSize);
					offset += dataSize;
					continue;
				}

				byte[] buffer = new byte[dataSize];
				Dialogs.readFully(in, buffer);
				offset += dataSize;

				// The root plus relPath is split back into a folder and a name, and a leading
				// slash left on the name is removed.
				FileEntry entry = parseDirPath(dirPath + relPath);
				entry.name = StringUtil.removePrefix(entry.name, "/");
				// Thumbnails for files no longer on storage are dropped by probing each path.
				FileConnection test = openConnection(entry.getFullPath(), Connector.READ);
				if (test == null) { continue; }
				if (!test.exists()) {
					try { test.close(); } catch (Exception e) { }
					continue;
				}
				try { test.close(); } catch (Exception e) { }

				Image img = MORANGE.platform.createImage(buffer);
				// An entry already listed from an earlier record is skipped, so each file appears
				// once per call.
				if (loaded.contains(entry)) { continue; }

				// Tiles are appended in order and cannot be selected; rows are placed by
				// Dialogs.insertItem within indexes 0 to size-1.
				if (asImages) {
					ImageItem item = (ImageItem)new ImageItem(this, img, 0).setData(entry);
					item.setSelectable(false);
					item.setLabel(entry.name);
					item.setKind("url");
					items.addElement(item);
				} else {
					FileItem item = (FileItem)new FileItem(this, entry.name, "", "", 1, img, null).setData(entry);
					Dialogs.insertItem(items, item, -1, 0, items.size() - 1);
				}
				loaded.addElement(entry);
			}
		} catch (Exception e) {
			MORANGE.log("BB.OISB2: " + dirPath + " " + e);
		} finally {
			try { in.close(); } catch (Exception e) { }
		}
		try { con.close(); } catch (Exception e) { }
		return true;
	}

	/**
	 * Lists dir including hidden entries, descends into every subfolder first, and then turns
	 * dir's own files into items through buildItems. Subfolders are removed from entries as they
	 * are visited, so only files reach buildItems.
	 */
	private void listFilesRecursive(String dir, Vector items, boolean asImages) {
		FileConnection con = openConnection(dir, Connector.READ);
		if (con == null) { return; }
		if (!con.isDirectory()) {
			try { con.close(); } catch (Exception e) { }
			return;
		}
		Vector entries = new Vector();
		try {
			Enumeration en = con.list("*", true);
			while (en.hasMoreElements()) {
				String path = (String)en.nextElement();
				FileEntry entry = new FileEntry(dir, path, null, 0, 0);
				entries.addElement(entry);
			}
		} catch (Exception e) {
			MORANGE.log("FC.BBOLS: " + dir + " " + e);
		}

		// recursive
		for (int i = 0; i < entries.size(); ++i) {
			FileEntry entry = (FileEntry)entries.elementAt(i);
			if (!entry.isDirectory()) { continue; }
			// The i-- keeps the index on the element that shifted into the removed slot.
			entries.removeElementAt(i--);
			String path = dir + entry.name;
			listFilesRecursive(path, items, asImages);
		}

		try {
			// Because dirOnly is false, buildItems keeps only files whose names match filters, and
			// none in save mode.
			buildItems(entries, false, items, asImages);
		} catch (Exception e) {
			showNoPermission(app.screen);
			MORANGE.log("FC.BBOLSML: " + e);
		}
		try { con.close(); } catch (Exception e) { }
	}

	/**
	 * Builds one flat listing of media of the kinds in mode, across all roots. Returns false when
	 * MORANGE.platform is null or mode is 0, so that startLoading falls back to folder browsing.
	 * Each bit adds its suffixes and its title word; for example, mode 5 gives the audio suffixes,
	 * then the image suffixes, and the title Audio Image.
	 */
	private boolean showFiles(int mode) {
		if (MORANGE.platform == null || mode == 0) { return false; }
		setStatus(Strings.get("Loading") + "...");
		String match;
		StringBuffer buf = new StringBuffer();
		StringBuffer title = new StringBuffer();
		if ((mode & 4) != 0) {
			buf.append(".amr|.mp3|.wav|.aac|.mid|.midi|.m4a").append("|");
			title.append(Strings.get("Audio")).append(" ");
		}
		if ((mode & 1) != 0) {
			buf.append(".jpg|.bmp|.png|.jpeg|.tif|.tiff|.gif").append("|");
			title.append(Strings.get("Image")).append(" ");
		}
		if ((mode & 2) != 0) {
			buf.append(".mov|.avi|.3gp|.3gpp|.xvid|.mpeg|.mpg|.mkv|.divx|.m4v|.mp4").append("|");
			title.append(Strings.get("Video")).append(" ");
		}

		match = buf.toString();
		setTitle(title.toString());

		Vector items = new Vector();
		Enumeration roots = FileSystemRegistry.listRoots();
		Vector rootDirs = new Vector();
		while (roots.hasMoreElements()) {
			rootDirs.addElement(roots.nextElement());
		}
		filters = StringUtil.split(match, "|");
		// Only pure image mode (exactly 1) shows tiles between two spacer items; mixed modes use
		// rows.
		boolean bbThumbs = mode == 1;

		if (bbThumbs) {
			items.addElement(new SpacerItem(this, "", -1, true, (byte)1).setSelectable(true).setSpacing(6));
		}

		// If any root has a thumbnail index, images come from it alone, so the image bit and its
		// suffixes are dropped before the folder walk. With mode 1 this leaves mode 0, and the
		// walk is skipped.
		if (MORANGE.platform != null && (mode & 1) != 0) {
			boolean loaded = false;
			for (int i = 0; i < rootDirs.size(); ++i) {
				String root = (String)rootDirs.elementAt(i);
				// Every root is tried, even after one succeeds.
				boolean r = loadThumbsDir(root, items, bbThumbs);
				loaded = loaded || r;
			}

			if (loaded) {
				mode = mode & ~1/*image*/;
				match = StringUtil.replace(match, ".jpg|.bmp|.png|.jpeg|.tif|.tiff|.gif", "");
				filters = StringUtil.split(match, "|");
			}
		}

		if (mode != 0) {
			for (int i = 0; i < rootDirs.size(); ++i) {
				String dir = (String)rootDirs.elementAt(i);
				listFilesRecursive(dir, items, bbThumbs);
			}
		}
		if (bbThumbs) {
			items.addElement(new SpacerItem(this, "", -1, true, (byte)2));
		}
		setRepaintEnabled(false);
		// The new rows replace the form's list in one step while repainting is paused.
		Dialogs.setItems(items, this.items);
		if (this.items.isEmpty()) {
			showMessage(Strings.get("There is no item in this list."), 4);
		}
		setRepaintEnabled(true);
		setStatus(null);
		refresh();
		return true;
	}

	/**
	 * Runs showFiles on a new thread and browses currentDir instead when showFiles declines.
	 */
	private void startLoading(final int mode) {
		Thread t = new Thread() {
			public void run() {
				if (!FileBrowser.this.showFiles(mode)) {
					FileBrowser.this.navigateTo(FileBrowser.this.currentDir);
				}
			}
		};
		t.start();
	}

	/**
	 * Each navigation runs on its own new thread, since navigateTo does file I/O.
	 */
	private void startNavigate(final FileEntry dir) {
		Thread t = new Thread() {
			public void run() {
				FileBrowser.this.navigateTo(dir);
			}
		};
		t.start();
	}
	private void startPreview(final FileEntry entry) {
		Thread t = new Thread() {
			public void run() {
				FileBrowser.this.showPreview(entry);
			}
		};
		t.start();
	}

	/**
	 * Clears every per-operation field so that nothing from a previous save, pick or upload
	 * carries into the next one; currentDir is kept.
	 */
	private void resetState() {
		opMode = OP_NONE;
		remotePath = null;
		fileSize = 0;
		listener = null;
		filters = null;
		filterMode = 0;
		uploadPath = null;
		uploadOffset = 0;
		uploadKey = null;
		resultSlot = null;
	}

	/**
	 * Opens path read-write and returns the connection in slot[0] and its size as an Integer in
	 * slot[1]. If the size cannot be read, the connection is closed and slot holds null and 0. If
	 * the open itself fails, slot is left untouched.
	 */
	public void openForResume(String path, Object[] slot) {
		FileConnection con = openConnection(path, Connector.READ_WRITE);
		if (con == null) { return; }
		try {
			slot[0] = con;
			slot[1] = new Integer((int)con.fileSize());
		} catch (Exception e) {
			try { con.close(); } catch (Exception e2) { }
			slot[0] = null;
			slot[1] = new Integer(0);
		}
	}

	/**
	 * Starts a save: the user browses folders, and OK or the save row runs downloadFile through
	 * run. With a two-element slot, the caller receives the created connection instead of data
	 * being streamed here.
	 */
	public void saveFile(FileCallback listener, String remotePath, int fileSize, Object[] slot) {
		resetState();
		opMode = OP_SAVE;
		this.remotePath = remotePath;
		this.fileSize = fileSize;
		this.listener = listener;
		this.resultSlot = slot;
		super.clearItems();
		startNavigate(currentDir);
	}

	/**
	 * Starts a pick whose bytes are delivered through onDataReceived when the user chooses Use
	 * file in the preview.
	 */
	public void pickFile(FileCallback listener, String[] filters, int filterMode) {
		resetState();
		opMode = OP_PICK;
		this.filters = filters;
		this.listener = listener;
		this.filterMode = filterMode;
		dispatchStart();
	}

	/**
	 * A nonzero filterMode with MORANGE.platform set goes straight to the media listing. Zero with
	 * the platform set asks for a type through showChoice, whose commands come back to
	 * handleCommand. Without the platform, the folder browser opens at currentDir.
	 */
	private void dispatchStart() {
		super.clearItems();
		if (filterMode != 0 && MORANGE.platform != null) {
			startLoading(filterMode);
		} else if (filterMode == 0 && MORANGE.platform != null) {
			Vector items = new Vector();
			items.addElement(filterImage);
			items.addElement(filterVideo);
			items.addElement(filterAudio);
			items.addElement(filterAny);
			items.addElement(cancelCommand);
			showChoice(Strings.get("Please select"), this, items, 0);
		} else {
			startNavigate(currentDir);
		}
	}

	/**
	 * Starts like pickFile, but Use file reports the path, name, size and modification time
	 * through onFilePicked instead of the bytes.
	 */
	public void pickFilePath(FileCallback listener, String[] filters, int filterMode) {
		resetState();
		opMode = OP_PICK_PATH;
		this.filters = filters;
		this.listener = listener;
		this.filterMode = filterMode;
		dispatchStart();
	}

	/**
	 * Starts the upload at once on a thread running run, with no browsing; offset is where reading
	 * resumes.
	 */
	public void upload(FileCallback listener, String filePath, int offset, String key) {
		resetState();
		opMode = OP_UPLOAD;
		this.listener = listener;
		this.uploadPath = filePath;
		this.uploadOffset = offset;
		this.uploadKey = key;
		new Thread(this).start();
	}

	/**
	 * Returns true when name ends with any suffix in filters, or when filters is null or empty.
	 */
	private boolean matchesFilter(String name) {
		String[] filters = this.filters;
		if (filters == null || filters.length == 0) { return true;}
		for (int i = 0; i < filters.length; ++i) {
			if (StringUtil.endsWith(name, filters[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Going up uses the parent of currentDir. The save row acts as OK, a folder entry is opened,
	 * and any other entry opens its preview. Every row except parentItem and saveItem must carry a
	 * FileEntry, because of the casts.
	 */
	public void onItemSelected(FormItem item) {
		if (item == parentItem) {
			// For path root1/photos/, parseDirPath gives path root1/ and name photos/, which is
			// the parent folder.
			FileEntry parent = parseDirPath(currentDir.path);
			startNavigate(parent);
		} else if (item == saveItem) {
			handleCommand(okCommand);
		} else if (((FileEntry)item.getData()).isDirectory()) {
			FileEntry dir = (FileEntry)item.getData();
			startNavigate(dir);
		} else {
			FileEntry entry = (FileEntry)item.getData();
			startPreview(entry);
		}
		return;
	}

	private String currentPath() {
		return currentDir.getFullPath();
	}

	/**
	 * Normalises the path, opens it, and returns null on any failure; a SecurityException also
	 * shows the no-permission message. The caller must close a non-null result.
	 */
	private FileConnection openConnection(String path, int mode) {
		path = FileEntry.normalizePath(path);
		try {
			return (FileConnection)Connector.open(path, mode);
		} catch (Exception e) {
			if (e instanceof SecurityException) {
				showNoPermission(app.screen);
			}
			MORANGE.log("OF: " + e + " " + path + " " + mode);
			return null;
		}
	}

	/**
	 * Turns entries into items added to items. When an entry named BBThumbs.dat exists and the
	 * mode is not saving, it then overlays thumbnails through readThumbsFile. loaded and filtered
	 * stay index-aligned for that call. If several entries match that name, the last one wins.
	 */
	private void buildItems(Vector entries, boolean dirOnly, Vector items, boolean asImages) {
		// thumbnail meta file
		FileEntry thumbs = null;

		// look for it
		for (int i = 0; i < entries.size(); ++i) {
			FileEntry entry = (FileEntry)entries.elementAt(i);
			if (StringUtil.equals(entry.name, "BBThumbs.dat", true)) {
				thumbs = entry;
			}
		}

		Vector loaded = new Vector();
		Vector filtered = new Vector();

		for (int i = 0; i < entries.size(); ++i) {
			FileEntry entry = (FileEntry)entries.elementAt(i);
			// An entry is kept when dirOnly is set and it is a folder, or when not saving and its
			// name matches filters. In save mode the browser therefore lists folders only.
			if (!(dirOnly && entry.isDirectory() || opMode != OP_SAVE && matchesFilter(entry.name))) {
				continue;
			}
			Image img = entry.isDirectory() ? Icons.get(Icons.FOLDER) : Dialogs.iconFor(entry.name);

			FormItem item;
			if (asImages) {
				item = new ImageItem(this, img, 0);
				item.setData(entry);
				item.setSelectable(false);
				((ImageItem)item).setLabel(entry.name);
				((ImageItem)item).setKind("url");
				items.addElement(item);
			} else {
				item = (FileItem)new FileItem(this, entry.name, "", "", 1, img, null).setData(entry);
				Dialogs.insertItem(items, (Item)item, -1, 0, items.size() - 1);
			}
			filtered.addElement(item);
			loaded.addElement(entry);
		}

		if (thumbs != null && opMode != OP_SAVE) {
			readThumbsFile(thumbs, loaded, filtered, asImages);
		}
	}

	/**
	 * Removes Use file from the preview's commands and rows, and clears the payload so that
	 * handleCommand cannot deliver a file that failed to load.
	 */
	private void dismissPreview(ItemForm preview, Vector commands, CommandItem commandItem) {
		commands.removeElement(useFileCommand);
		preview.removeItem(commandItem);
		useFileCommand.payload = null;
	}

	/**
	 * Builds a preview form with the name, the size, an image for image suffixes, and the Use file
	 * and Back commands. useFileCommand.payload carries a new FileEntry with the connection's
	 * path, size and modification time. In OP_PICK mode its data must be filled, or Use file is
	 * withdrawn.
	 */
	private void showPreview(FileEntry entry) {
		FileConnection con = openConnection(entry.getFullPath(), Connector.READ);
		if (con == null) {
			showMessage(Strings.get("Cannot open file."), 1);
			return;
		}

		Vector commands = new Vector();
		commands.addElement(useFileCommand);
		commands.addElement(backCommand);

		ItemForm preview = new ItemForm();
		preview.setListener(this);
		preview.setTitle(Strings.get("Preview"));
		preview.commands = commands;
		preview.addItem(new SpacerItem(preview, "", -1, true, (byte)1).setSelectable(true));
		int itemOffset = preview.items.size();
		CommandItem commandItem = new CommandItem(preview, useFileCommand, 1);

		preview.clearItems();
		preview.setStatus(Strings.get("Loading") + "...");
		preview.addText(Strings.get("Filename") + ": " + entry.name);

		long fs = -1;
		try {
			fs = con.fileSize();
		} catch (Exception e) { }

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Image img = null;
		FileEntry chosen = new FileEntry(con.getPath(), entry.name, null, (int)fs, con.lastModified());
		useFileCommand.payload = chosen;

		// The last four characters are searched within the suffix list, so photo.jpg gives .jpg
		// and photo.jpeg gives jpeg, and both are found. The file must also be non-empty.
		if (entry.name.length() > 4 &&
				".jpg|.bmp|.png|.jpeg|.tif|.tiff|.gif".indexOf(entry.name.substring(entry.name.length() - 4)) >= 0 && fs > 0) {
			try {
				// The decode limit is 4/5 of the screen width unless imageLimit is smaller; for
				// example, a 240-pixel screen gives 192.
				int max = Math.min(MORANGE.instance.imageLimit, 4 * ItemForm.getScreenWidth() / 5);
				InputStream in = con.openInputStream();
				// With MORANGE.platform set, the whole file is read into chosen.data and decoded
				// by the platform. Otherwise ImageDecoder decodes with the max limit and, in
				// OP_PICK mode, writes bytes to bos, which become chosen.data.
				if (MORANGE.platform != null) {
					chosen.data = Dialogs.readAll(in);
					img = MORANGE.platform.createImage(chosen.data);
					try { in.close(); } catch (Exception e) { }
				} else {
					BufferedInput bis = null;
					try {
						bis = new BufferedInput(in);
						System.gc();
						ImageDecoder decoder = new ImageDecoder();
						decoder.progress = preview.progress;
						img = decoder.decode(bis, max, false, opMode == OP_PICK ? bos : null);
						try { bis.close(); } catch (Exception e) { }

						if (opMode == OP_PICK) {
							chosen.data = Dialogs.toBytes(bos);
						}
					} catch (Throwable e) {
						MORANGE.log("OF1: " + e);
					} finally {
						if (in != null) {
							try { in.close(); } catch (Exception e) { }
						}
					}
					// fs becomes the length of the bytes kept, so both the size shown and the size
					// check below use that length.
					if (chosen.data != null) {
						fs = chosen.data.length;
					}
				}
			} catch (Exception e) {
				MORANGE.log("OF2: " + chosen.getFullPath() + " " + e);
			} finally {
				try { con.close(); } catch (Exception e) { }
			}
		}
		preview.refresh();
		if (fs >= 0) {
			preview.addText(Strings.get("Size") + ": " + fs + " " + Strings.get("Bytes"));
		}

		preview.addItem(commandItem);
		preview.addItem(new CommandItem(preview, backCommand, 10));

		// When no bytes were kept yet, picking reads the whole file directly if 0 < fs < 5000000.
		// Otherwise Use file is removed, with a message only for files that are too big.
		if (opMode == OP_PICK && chosen.data == null) {
			if (fs > 0 && fs < (5000000)) {
				chosen.data = readFile(chosen.getFullPath(), (int)fs);
				if (chosen.data == null) {
					preview.addText(Strings.get("Could not read file."));
					dismissPreview(preview, commands, commandItem);
				}
			} else {
				if (fs >= (5000000)) {
					preview.addText(Strings.get("File is too big."));
				}
				dismissPreview(preview, commands, commandItem);
			}
		}
		// For non-image files the connection is first closed here; the image branch has already
		// closed it in its finally block.
		try { con.close(); } catch (Exception e) { }
		// Both insertions use itemOffset, so the image ends up directly above the line.
		if (img != null) {
			preview.insertItem(new LineItem(preview, 0), itemOffset);
			preview.insertItem(new ImageItem(preview, Dialogs.scaleImage(img, ItemForm.getScreenWidth() - 12)), itemOffset);
		}
		preview.addItem(new SpacerItem(preview, "", -1, true, (byte)2));
		preview.setStatus(null);
	}

	/**
	 * Replaces the rows with dir's entries; an empty dir shows the Local Files title, as for the
	 * roots list. dirOnly is true, so folders always show, while files show only when not saving
	 * and they match filters.
	 */
	private void listDirectory(String dir, Enumeration paths) {
		setRepaintEnabled(false);
		setTitle(StringUtil.isEmpty(dir) ? Strings.get("Local Files") : dir);

		Vector entries = new Vector();
		while (paths.hasMoreElements()) {
			String path = (String)paths.nextElement();
			FileEntry entry = new FileEntry(dir, path, null, 0, 0);
			entries.addElement(entry);
		}
		Vector items = new Vector();
		buildItems(entries, true, items, false);
		Dialogs.setItems(items, this.items);
		setRepaintEnabled(true);
	}

	/**
	 * Shows dir, or the storage roots when dir is null, then adds the ".." row unless at a root,
	 * plus the save row in save mode. A dir that cannot be opened or does not exist clears
	 * FC_LAST_PATH and falls back to the roots.
	 */
	private void navigateTo(FileEntry dir) {
		if (dir == null) {
			try {
				currentDir = new FileEntry(null, null, null, 0, 0);
				listDirectory(null, FileSystemRegistry.listRoots());
			} catch (Exception e) {
				showNoPermission(app.screen);
				MORANGE.log("FC.OD1: " + e);
			}
		} else {
			FileConnection con = openConnection(dir.getFullPath(), Connector.READ);
			if (con == null || !con.exists()) {
				try {
					con.close();
				} catch (Exception e) { }
				currentDir = new FileEntry(null, null, null, 0, 0);
				Prefs.set("FC_LAST_PATH", "");
				navigateTo((FileEntry)null);
				return;
			}
			if (con != null && con.isDirectory()) {
				try {
					listDirectory(dir.getFullPath(), con.list("*", true));
					// currentDir is replaced by a fresh copy only when dir is a different object,
					// and the preference is stored only for named folders, not roots.
					if (currentDir != dir) {
						currentDir = new FileEntry(dir.path, dir.name, null, 0, 0);
						if (!StringUtil.isEmpty(dir.name)) {
							Prefs.set("FC_LAST_PATH", currentPath());
						}
					}
				} catch (Exception e) {
					showNoPermission(app.screen);
					MORANGE.log("FC.OD2: " + e);
				}
			}
			try { con.close(); } catch (Exception e) { }
		}
		setRepaintEnabled(false);
		if (!currentDir.isRoot()) {
			insertItem(parentItem, 0);
		}
		if (opMode == OP_SAVE) {
			resetForm();
			addItem(saveItem);
		}
		setRepaintEnabled(true);
	}

	/**
	 * Creates a file named after the last segment of name inside currentDir. If that create throws
	 * an IOException, a request id in parentheses is added before the extension, so song.mp3
	 * becomes song(id).mp3. Returns null when both attempts fail.
	 */
	private FileConnection createFile(String name) {
		FileConnection con = null;
		try {
			String path = currentPath();
			name = baseName(name);
			String ext = "";
			int dot = name.lastIndexOf('.');
			// dot > 0 keeps a leading dot as part of the name, so .profile has no extension.
			if (dot > 0) {
				ext = name.substring(dot, name.length());
				name = name.substring(0, dot);
			}
			try {
				con = (FileConnection)Connector.open(path + name + ext, Connector.WRITE);
				con.create();
				return con;
			} catch (IOException e2) {
				try { con.close(); } catch (Exception e3) { }
				con = (FileConnection)Connector.open(path + name + "(" + Dialogs.createRequestId() + ")" + ext, Connector.WRITE);
				con.create();
				return con;
			}
		} catch (Exception e) {
			try { if (con != null) { con.close(); } } catch (Exception e4) { }
			con = null;
		}
		return con;
	}

	/**
	 * Keeps only the text after the last / or \, so a/b\c.txt gives c.txt; . and .. become empty.
	 */
	private static String baseName(String name) {
		int i = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		if (i >= 0) {
			name = name.substring(i + 1);
		}
		if (name.equals(".") || name.equals("..")) {
			name = "";
		}
		return name;
	}

	private static void showNoPermission(AlertScreen screen) {
		screen.showMessage(Strings.get("Sorry, Morange has no permission to access local storage."), 1);
	}

	/**
	 * Sets the screen message and hooks the progress view so that a MenuCommand with code 4 marks
	 * the screen cancelled and wakes threads waiting on lock. The transfer loops check
	 * screen.cancelled after each chunk.
	 */
	private void showProgress(AlertScreen screen, String title, final Object lock) {
		CommandListener listener = new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				if (c instanceof MenuCommand && ((MenuCommand)c).code == 4) {
					synchronized (lock) {
						AlertScreen.app.screen.cancelled = true;
						lock.notifyAll();
					}
				}
			}
		};
		screen.setMessage(title, null, null);
		ProgressView view = screen.progress;
		if (view != null) {
			view.commandListener = listener;
		}
	}

	public void onClose() {
		if (resultSlot != null) {
			// wake the waiting caller with an empty result
			resultSlot[0] = null;
			resultSlot[1] = null;
			// The notify is on the slot array itself, which is the object the waiting caller
			// synchronizes on.
			synchronized (resultSlot) { resultSlot.notifyAll(); }
		}
		super.onClose();
	}

	/**
	 * Creates the target file in currentDir, then either hands it back through resultSlot or
	 * streams the data into it chunk by chunk through listener.readChunk. The codes passed to
	 * onResult are 0 for done, 1 for cancelled, 2 when the file cannot be created or opened, and 3
	 * for any other failure.
	 */
	private void downloadFile() {
		String text;

		final AlertScreen screen = app.screen;
		final Object lock = new Object();
		final FileConnection con = createFile(remotePath);

		// With a two-element resultSlot, nothing is written here. The caller gets the connection
		// and its URL, or nulls when creation failed. The field is then cleared, so onClose does
		// not overwrite the slot.
		if (resultSlot != null && resultSlot.length > 1) {
			synchronized (resultSlot) {
				resultSlot[0] = con;
				resultSlot[1] = con != null ? con.getURL() : null;
				resultSlot.notifyAll();
			}
			resultSlot = null;
			if (shouldClose()) { onClose(); }
			return;
		}

		if (con == null) {
			listener.onResult("", remotePath, (byte)2);
			return;
		}

		String targetFile = con.getName();
		String targetPath = con.getURL();
		showProgress(screen, Strings.get("Downloading") + "\n" + remotePath, lock);

		OutputStream out = null;

		int offset = 0;
		byte[] buffer;
		int chunkSize = 0;

		try {
			out = con.openOutputStream();
		} catch (Exception e) { }

		if (out == null) {
			listener.onResult(targetPath, targetFile, (byte)2);
			try { if (con != null) { con.close(); } } catch (Exception e) { }
			return;
		}
		// collect memory
		System.gc();
		// Chunks are a tenth of the free memory, capped at 100000 bytes; for example, 600000 free
		// bytes give 60000.
		chunkSize = (int)(MORANGE.instance.freeMemory / 10);
		if (chunkSize == 0) {
			screen.showMessage(Strings.get("Memory not enough."), 1);
			listener.onResult(targetPath, targetFile, (byte)3);
			try { if (out != null) { out.close(); } } catch (Exception e) { }
			try { if (con != null) { con.close(); } } catch (Exception e) { }
			return;
		}
		if (chunkSize > 100000) { chunkSize = 100000; }

		// result[0], not fileSize, is the total used for progress and for the completion test, and
		// the array is passed to readChunk each round.
		int[] result = {fileSize};
		while (true) {
			buffer = listener.readChunk(offset, chunkSize, lock, result);
			// A null or empty chunk ends the stream, and so does cancellation.
			if (buffer == null || screen.cancelled || buffer.length == 0) {
				break;
			}

			try {
				out.write(buffer, 0, buffer.length);
			} catch (Exception e) {
				MORANGE.log("dl: " + e);
				break;
			}

			offset += buffer.length;
			// For example, 50000 of 200000 bytes gives 25; Math.max avoids dividing by zero when
			// the total is 0.
			screen.progress.percent = (offset * 100)/Math.max(1, result[0]);
		}
		// Success requires exactly the expected byte count; any shortfall reports cancelled or
		// failed.
		if (offset == result[0]) {
			screen.refresh();
			text = Strings.get("File saved at:") + "\n" + con.getPath();
			listener.onResult(targetPath, targetFile, (byte)0);
		} else {
			screen.refresh();
			text = Strings.get(screen.cancelled ? "Cancelled by user." : "Saving failed.");
			listener.onResult(targetPath, targetFile, screen.cancelled ? (byte)1 : (byte)3);
		}
		try { if (out != null) { out.close(); } } catch (Exception e) { }
		out = null;

		try { if (con != null) { con.close(); } } catch (Exception e) { }
		Dialogs.show(screen, text, true);
		if (shouldClose()) { onClose(); }
	}

	/**
	 * Reads uploadPath from uploadOffset and passes slices to listener.onUploadSlice until the
	 * file ends, the user cancels, or the listener returns nonzero. The MD5 sum covers the key,
	 * path, size and modification time, so a changed file gives a different sum.
	 */
	private void uploadFile() {
		String text;

		final AlertScreen screen = app.screen;
		final FileConnection con = openConnection(uploadPath, Connector.READ);
		if (con == null) {
			listener.onResult("", "", (byte)2);
			return;
		}
		String targetFile = con.getName();
		String targetPath = con.getURL();
		final Object lock = new Object();
		showProgress(screen, Strings.get("Uploading"), lock);
		DataInputStream in = null;
		try {
			in = con.openDataInputStream();
		} catch (Exception e) { }
		if (in == null) {
			showNoPermission(screen);
			listener.onResult(targetPath, targetFile, (byte)2);
			try { if (con != null) { con.close(); } } catch (Exception e) { }
			return;
		}
		int offset, size, chunkSize;
		long fs = 0, last = 0;
		String filename = null;
		String sum = null;
		byte[] slice = null;

		try {
			filename = con.getName();
			last = con.lastModified();
			fs = con.fileSize();
		} catch (Exception e) {
			MORANGE.log("up1: " + e);
		}
		sum = new Md5().hash(uploadKey + uploadPath + fs + last);

		screen.updateMessage(Strings.get("Uploading") + "\n" + filename);

		// collect memory for uploading
		System.gc();
		chunkSize = (int)(MORANGE.instance.freeMemory / 10);
		if (chunkSize == 0) {
			screen.showMessage(Strings.get("Memory not enough."), 1);
			listener.onResult(targetPath, targetFile, (byte)3);
			try { if (in != null) { in.close(); } } catch (Exception e) { }
			try { if (con != null) { con.close(); } } catch (Exception e) { }
			return;
		}
		// Slices are capped at 100000 bytes and at the file size, so a 3000-byte file uses one
		// 3000-byte slice.
		chunkSize = chunkSize > 100000 ? 100000 : chunkSize;
		if (chunkSize > fs) { chunkSize = (int)fs; }

		if ((slice = Dialogs.allocate(chunkSize)) == null) {
			screen.showMessage(Strings.get("Memory not enough."), 1);
			listener.onResult(targetPath, targetFile, (byte)3);
			try { if (in != null) { in.close(); } } catch (Exception e) { }
			try { if (con != null) { con.close(); } } catch (Exception e) { }
			return;
		}

		offset = uploadOffset;
		// size is the number of bytes left after the resume offset; a failed skip sets it to 0, so
		// nothing is sent.
		size = (int)fs - offset;
		byte result = 0;
		try {
			Dialogs.skip(in, offset);
		} catch (Exception e) {
			MORANGE.log("up2: " + e);
			size = 0;
		}

		while (true) {
			if (screen.cancelled) { break; }
			if (size <= 0) { break; }

			// The last, shorter slice gets an exactly sized buffer, because readFully fills the
			// whole array. For example, fs 250000 with chunk 100000 sends 100000, 100000 and then
			// 50000.
			if (size < slice.length) {
				System.gc();
				slice = Dialogs.allocate(size);
			}

			try {
				in.readFully(slice);
			} catch (Exception e) {
				MORANGE.log("up2: " + e);
				break;
			}
			result = listener.onUploadSlice(uploadKey, sum, filename, (int)fs, offset, slice, lock);
			if (result != 0) {
				break;
			}

			offset += slice.length;
			size -= slice.length;
			screen.progress.percent = (offset * 100)/Math.max(1, (int)fs);
		}

		// The upload counts as complete only when offset has reached the file size.
		if (offset == fs) {
			screen.refresh();
			text = Strings.get("File uploaded.");
			listener.onResult(targetPath, targetFile, (byte)0);
		} else {
			screen.refresh();
			text = Strings.get(screen.cancelled ? "Cancelled by user." : "Uploading failed.");
			listener.onResult(targetPath, targetFile, screen.cancelled ? (byte)1 : (byte)3);
		}
		try { if (in != null) { in.close(); } } catch (Exception e) { }
		in = null;

		try { if (con != null) { con.close(); } } catch (Exception e) { }
		Dialogs.show(screen, text, true);
		if (shouldClose()) { onClose(); }
	}

	/**
	 * Thread body for OK and upload: performs the transfer chosen by opMode and does nothing in
	 * the pick modes.
	 */
	public void run() {
		if (opMode == OP_SAVE) {
			downloadFile();
		} else if (opMode == OP_UPLOAD) {
			uploadFile();
		}
	}

	/**
	 * Open is offered only when the selected row holds a folder entry.
	 */
	public void addCommands(Vector items) {
		FormItem selected = selectedItem();
		if (selected != null && selected.getData() instanceof FileEntry &&
				((FileEntry)selected.getData()).isDirectory()) {
			addCommand(items, openCommand);
		}
		addCommand(items, okCommand);
		addCommand(items, refreshCommand);
		addCommand(items, closeCommand);
	}

	/**
	 * Handles commands from the browser, the preview and the type chooser. Use file closes first,
	 * then delivers the payload: the bytes in OP_PICK mode, the path and metadata otherwise.
	 * Refresh reruns the media listing when filterMode is set, and otherwise relists currentDir.
	 */
	public boolean handleCommand(Command c) {
		if (c == okCommand) {
			new Thread(this).start();
		} else if (c == refreshCommand) {
			if (filterMode != 0) {
				startLoading(filterMode);
			} else {
				startNavigate(currentDir);
			}
		} else if (c == openCommand) {
			onItemSelected(super.selectedItem());
		} else if (c == useFileCommand) {
			onClose();
			// The payload is cleared so that a later command cannot deliver it again.
			FileEntry chosen = (FileEntry)useFileCommand.payload;
			useFileCommand.payload = null;
			if (opMode == OP_PICK) {
				listener.onDataReceived(chosen.name, chosen.data);
			} else {
				listener.onFilePicked(chosen.getFullPath(), chosen.name, chosen.size, chosen.modified);
			}
		} else if (c == backCommand) {
			useFileCommand.payload = null;
			app.screen.onClose();
		} else if (c == filterImage) {
			filterMode = 1;
			startLoading(filterMode);
		} else if (c == filterAudio) {
			filterMode = 4;
			startLoading(filterMode);
		} else if (c == filterVideo) {
			filterMode = 2;
			startLoading(filterMode);
		} else if (c == filterAny) {
			// Any switches to plain browsing with filterMode 0, so Refresh then relists the
			// folder.
			filterMode = 0;
			startNavigate(currentDir);
		} else if (c == cancelCommand) {
			onClose();
		} else {
			return false;
		}
		return true;
	}

	/** The whole file, or null when it cannot be read. */
	private byte[] readFile(String path, int size) {
		byte[] data = Dialogs.allocate(size);
		// The buffer is allocated first, so a failed allocation returns null without opening the
		// file.
		FileConnection con = data == null ? null : openConnection(path, Connector.READ);
		if (con == null) {
			return null;
		}
		InputStream in = null;
		try {
			in = con.openInputStream();
			Dialogs.readFully(in, data);
		} catch (Exception e) {
			MORANGE.log("OF3: " + path + " " + e);
			data = null;
		}
		try { if (in != null) { in.close(); } } catch (Exception e) { }
		try { con.close(); } catch (Exception e) { }
		return data;
	}

	/** True while this browser or its preview is on screen. */
	private boolean shouldClose() {
		return current == this || current != null && current.getCommandListener() == this;
	}

	/** Close leaves the browser; Use file leaves the preview first, so the browser closes under it. */
	public void commandAction(Command c, Displayable d) {
		if (c == useFileCommand && current != this && current != null && current.getCommandListener() == this) {
			current.onClose();
		}
		if (c == closeCommand) {
			onClose();
		} else {
			super.commandAction(c, d);
		}
	}

	/** Typed characters filter the list by name; other keys end the typing. */
	public boolean handleKey(int keyCode) {
		// Codes 8 and -8 remove the last typed character, and codes above 32 with no game action
		// are appended; both then refilter. For example, typing p then i filters by pi, and one
		// removal goes back to p.
		if (keyCode == 8 || keyCode == -8 || keyCode > 32 && keyAction(keyCode) == 0) {
			if (keyCode > 32) {
				typed.append((char)keyCode);
			} else if (typed.length() > 0) {
				typed.setLength(typed.length() - 1);
			}
			filterByName(typed.toString());
			return true;
		}
		typed.setLength(0);
		return super.handleKey(keyCode);
	}

	public boolean canSelect() {
		return true;
	}

	public boolean canOpen() { return true; }
	public boolean canGoBack() { return true; }

	/**
	 * Shows only rows whose FileEntry name contains keywords, leaving rows without a FileEntry,
	 * such as spacers, alone. The pass runs synchronized on items with repainting paused.
	 */
	public void filterByName(String keywords) {
		setRepaintEnabled(false);
		FormItem it;
		synchronized (this.items) {
			for (int i = 0; i < items.size(); ++i) {
				it = (FormItem)items.elementAt(i);
				Object data = it.getData();
				if (data == null || !(data instanceof FileEntry)) { continue; }

				if (StringUtil.isEmpty(keywords)) {
					it.setShown(true, false);
				}
				boolean sel = StringUtil.indexOfFrom(((FileEntry)data).name, keywords, 0) >= 0;
				it.setShown(sel, false);
			}
		}
		setRepaintEnabled(true);
	}
}

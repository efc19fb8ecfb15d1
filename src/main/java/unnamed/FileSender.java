/*
 * Sends a local file to a chat contact in chunks and shows the progress in a chat message item
 * whose action menu changes with the transfer state. onFilePicked offers the file through
 * TransferManager and registers it as pending, and onReply with code 1 starts run on a new thread;
 * prepareResume instead lists an unfinished transfer that the Resume command restarts from
 * resumeOffset. run reads one chunk at a time, sends it with command 3 and waits on lock until it
 * is notified with response set, or until abort clears running. The running flag, lock and actions
 * vector are shared between the UI and sender threads.
 */
package unnamed;

import Main.MORANGE;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class FileSender implements FileCallback, CommandListener, Runnable, TransferItem
{
    /**
     * Shared empty array used as dataBuffer, which onFilePicked sends with the offer.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];
    public CommunityProfile profile;
    /**
     * Key in pendingTransfers, built as url|size|modified; prepareResume splits it back into url
     * and size.
     */
    public String transferInfo;
    public String fileUrl;
    public String fileName;
    public int fileSize;
    public byte[] dataBuffer;
    /**
     * Key in outgoingTransfers, set by onReply or prepareResume and sent with each chunk.
     */
    public String transferId;
    /**
     * Chat message showing title, status and icon; it carries this sender as its data.
     */
    private MessageItem transferView;
    private static MenuCommand RESUME_COMMAND;
    private static MenuCommand HIDE_COMMAND;
    private static MenuCommand STOP_COMMAND;
    private static MenuCommand CANCEL_COMMAND;
    /**
     * Commands offered by showActions, rebuilt under their own monitor whenever the transfer state
     * changes.
     */
    private Vector actions;
    /**
     * True while sending may go on; abort and the chunk-reply handling clear it, and run and
     * showProgress check it.
     */
    private boolean running;
    /**
     * Monitor on which the sender thread waits for each chunk's reply; abort notifies it.
     */
    public Object lock;
    /**
     * Reply code for the last chunk, reset to 0 before each send: 1 or 2 continue, 3 and 4 fail,
     * any other value stops.
     */
    public byte response;
    /**
     * Bytes already delivered; run skips that many once and then resets it to 0.
     */
    public int resumeOffset;

    public FileSender(final CommunityProfile profile) {
        super();
        this.dataBuffer = FileSender.EMPTY_BYTES;
        this.actions = new Vector();
        this.running = false;
        this.lock = new Object();
        this.response = 0;
        this.resumeOffset = 0;
        this.profile = profile;
        (this.transferView = new MessageItem(profile.getSession().chat)).setKind("sleep(0)");
        // The view item is built once per sender and reused for the offer, resume and progress
        // states.
        this.transferView.setFlags(256);
        this.transferView.setIntProperty("xMargin", 0);
        this.transferView.setIcon(Icons.get(Icons.FILE_SEND));
        this.transferView.setData(this);
    }

    public final void showActions() {
        // Passes this as the listener, so the chosen command arrives in commandAction.
        this.profile.getSession().chat.showChoice(Strings.get("Please select an action"), this, this.actions, 0);
    }

    public final void cancel() {
        this.abort(Strings.get("Cancelled by user."));
        TransferManager.getInstance();
        // After stopping locally, the transfer id is sent through TransferManager.
        TransferManager.sendText(this.transferId);
    }

    @Override
	public final void commandAction(final Command command, final Displayable displayable) {
        if (command == FileSender.HIDE_COMMAND) {
            // Hide only removes the message; the transfer state is left as it is.
            this.profile.getSession().chat.removeItem(this.transferView);
            return;
        }
        if (command == FileSender.STOP_COMMAND) {
            this.profile.getSession().chat.removeItem(this.transferView);
            this.cancel();
            return;
        }
        if (command == FileSender.RESUME_COMMAND) {
            // running is set before the thread starts, because run returns at once when it is
            // false.
            this.running = true;
            new Thread(this).start();
        }
    }

    public final void abort(final String status) {
        // Clearing running and waking waiters under lock lets a sender blocked on a chunk reply
        // wake, see running false and stop.
        synchronized (this.lock) {
            this.running = false;
            this.lock.notifyAll();
        }
        // Both registries are cleared whatever the state, with null keys turned into empty
        // strings.
        TransferManager.getInstance().pendingTransfers.remove(StringUtil.nullToEmpty(this.transferInfo));
        TransferManager.getInstance().outgoingTransfers.remove(StringUtil.nullToEmpty(this.transferId));
        this.showStatus(status);
    }

    @Override
	public final void onDataReceived(final String name, final byte[] data) {
    }

    @Override
	public final byte[] readChunk(final int offset, final int max, final Object lock, final int[] total) {
        return null;
    }

	public final void prepareResume(final String info, final String transferId, final int resumeOffset) {
        if (StringUtil.isEmpty(info)) {
            return;
        }
        this.transferId = transferId;
        this.transferInfo = info;
        final String[] parts = StringUtil.split(info, "|");
        this.fileUrl = parts[0];
        this.fileSize = Integer.parseInt(parts[1]);
        this.fileName = StringUtil.fileName(this.fileUrl);
        this.resumeOffset = resumeOffset;
        // Registered under transferId; abort and the end of run remove it.
        TransferManager.getInstance().outgoingTransfers.put(transferId, this);
        synchronized (this.actions) {
            this.actions.removeAllElements();
            this.actions.addElement(FileSender.RESUME_COMMAND);
            this.actions.addElement(FileSender.STOP_COMMAND);
            this.actions.addElement(FileSender.CANCEL_COMMAND);
        }
        this.transferView.setTitle(new StringBuffer().append(Strings.get("Unfinished file sending")).append(": ").append(this.fileName).toString());
        this.transferView.setText(new StringBuffer().append(Strings.get("Filename")).append(": ").append(this.fileName).append("\n").append(Strings.get("Size")).append(": ").append(this.fileSize).append(" bytes\n").append(Strings.get("Click here to select an action")).toString());
        this.transferView.setTime(TimeFormatter.format(System.currentTimeMillis()));
        this.profile.getSession().chat.addItem(this.transferView);
        this.profile.getSession().setActive(true);
    }

    public final void onFilePicked(final String fileUrl, final String fileName, final int fileSize, final long modified) {
        // Offer key from url, size and modification time, e.g. url|2048|modified.
        this.transferInfo = new StringBuffer().append(fileUrl).append("|").append(fileSize).append("|").append(modified).toString();
        this.fileUrl = fileUrl;
        this.fileName = fileName;
        this.fileSize = fileSize;
        synchronized (this.actions) {
            this.actions.removeAllElements();
            this.actions.addElement(FileSender.STOP_COMMAND);
            this.actions.addElement(FileSender.CANCEL_COMMAND);
        }
        this.transferView.setTitle(new StringBuffer().append(Strings.get("Sending")).append(" ").append(this.fileName).toString());
        this.transferView.setText(Strings.get("Waiting for response"));
        this.transferView.setTime(TimeFormatter.format(System.currentTimeMillis()));
        this.profile.getSession().chat.addItem(this.transferView);
        // Registered as pending under that key before the offer is sent.
        TransferManager.getInstance().pendingTransfers.put(this.transferInfo, this);
        final Vector vector;
        (vector = new Vector()).addElement(new Integer(this.profile.getId()));
        vector.addElement(this.transferInfo);
        vector.addElement(this.fileName);
        vector.addElement(new Integer(fileSize));
        vector.addElement(this.dataBuffer);
        TransferManager.sendCommand((byte)1, vector, null);
    }

    @Override
	public final void onResult(final String url, final String name, final byte code) {
    }

    @Override
	public final byte onUploadSlice(final String key, final String md5, final String fileName, final int size, final int offset, final byte[] slice, final Object lock) {
        return 0;
    }

    private void showStatus(final String text) {
        this.transferView.setText(text);
        this.profile.getSession().chat.refresh();
    }

    /** The progress line, unless a cancel has already put its own text there. */
    private void showProgress(final int sent) {
        synchronized (this.lock) {
            if (this.running) {
                // Percent uses long arithmetic and a divisor of at least 1: 512 of 2048 gives 25,
                // and a zero size cannot divide by zero.
                this.showStatus(new StringBuffer().append(Strings.get("Transmitting")).append(" ").append(sent * 100L / Math.max(1, this.fileSize)).append("%...").toString());
            }
        }
    }

    private void showHideCancel() {
        synchronized (this.actions) {
            this.actions.removeAllElements();
            this.actions.addElement(FileSender.HIDE_COMMAND);
            this.actions.addElement(FileSender.CANCEL_COMMAND);
        }
    }

    private void failSend(final int code, final String explanation) {
        this.showHideCancel();
        this.transferView.icon = Icons.get(Icons.SEND_FAILED);
        // The status shows the explanation or, when it is empty, the numeric code, e.g. "Sending
        // failed. (-3)".
        this.showStatus(new StringBuffer().append(Strings.get("Sending failed")).append(". (").append(StringUtil.isEmpty(explanation) ? new StringBuffer().append("").append(code).toString() : explanation).append(")").toString());
    }

    // Streams the file to the peer chunk by chunk, waiting for a reply after each chunk.
    @Override
	public final void run() {
        if (!this.running) {
            return; // cancelled before the thread started
        }
        this.transferView.setTitle(new StringBuffer().append(Strings.get("Sending")).append(" ").append(this.fileName).toString());
        synchronized (this.actions) {
            this.actions.removeAllElements();
            this.actions.addElement(FileSender.STOP_COMMAND);
            this.actions.addElement(FileSender.CANCEL_COMMAND);
        }
        Connection conn;
        try {
            // A file that cannot be opened fails with code -2.
            conn = Connector.open(this.fileUrl, Connector.READ);
        }
        catch (Exception ex) {
            MORANGE.log(new StringBuffer().append("FTSR1: ").append(this.fileUrl).append(" ").append(this.transferId).append(" ").append(ex).toString());
            this.failSend(-2, Strings.get("File no longer exists"));
            return;
        }
        // Only stream connections can be read; anything else fails with -3 and is closed.
        if (!(conn instanceof StreamConnection)) {
            MORANGE.log(new StringBuffer().append("FTSR2: ").append(this.fileUrl).append(" ").append(this.transferId).append(" ").append(conn).toString());
            this.failSend(-3, null);
            try {
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception ignored) {}
            return;
        }
        DataInputStream in = null;
        try {
            in = ((StreamConnection)conn).openDataInputStream();
        }
        catch (Exception ex) {
            MORANGE.log(new StringBuffer().append("FTSR3: ").append(this.fileUrl).append(" ").append(this.transferId).append(" ").append(ex).toString());
            this.failSend(-4, null);
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (Exception ignored) {}
            try {
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception ignored) {}
            return;
        }
        System.gc();
        // A tenth of free memory after a collection, capped at 100000 bytes and at the file size:
        // 2000000 bytes free and a 30000-byte file give 30000.
        int chunkSize = (int)(Runtime.getRuntime().freeMemory() / 10L);
        if (chunkSize == 0) {
            this.failSend(-5, Strings.get("Memory not enough."));
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (Exception ignored) {}
            try {
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception ignored) {}
            return;
        }
        if (chunkSize > 100000) {
            chunkSize = 100000;
        }
        if (chunkSize > this.fileSize) {
            chunkSize = this.fileSize;
        }
        byte[] buffer;
        // A null buffer means the allocation failed, so the send fails with -6.
        if ((buffer = Dialogs.allocate(chunkSize)) == null) {
            this.failSend(-6, Strings.get("Memory not enough."));
            try {
                if (in != null) {
                    in.close();
                    in = null;
                }
            }
            catch (Exception ignored) {}
            try {
                if (conn != null) {
                    conn.close();
                    conn = null;
                }
            }
            catch (Exception ignored) {}
            return;
        }
        int sent = 0;
        int remaining = this.fileSize;
        this.transferView.icon = Icons.get(Icons.SENDING);
        this.showProgress(0);
        // Each pass reads one full buffer, sends it, waits for the reply, then advances sent and
        // remaining by the buffer length.
        while (this.running && remaining > 0) {
            // The last chunk gets a buffer sized to what is left: 2500 bytes with a 1000-byte
            // buffer go as 1000, 1000, then 500, so readFully never asks for more than remains.
            if (remaining < buffer.length) {
                System.gc();
                buffer = Dialogs.allocate(remaining);
            }
            try {
                // On resume, the skipped bytes count as sent before the first read only; for a
                // 5000-byte file with offset 3000, remaining drops to 2000 and the first chunk
                // starts at 3000.
                if (this.resumeOffset > 0) {
                    sent = this.resumeOffset;
                    remaining -= this.resumeOffset;
                    if (remaining < buffer.length) {
                        buffer = Dialogs.allocate(remaining);
                    }
                    Dialogs.skip(in, this.resumeOffset);
                    this.resumeOffset = 0;
                }
                in.readFully(buffer);
            }
            catch (Exception ex) {
                MORANGE.log(new StringBuffer().append("FTSR4: ").append(this.fileUrl).append(" ").append(this.transferId).append(" ").append(ex).toString());
                // A read failure fails with -7 and leaves the loop.
                this.failSend(-7, null);
                break;
            }
            final Vector vector;
            (vector = new Vector()).addElement(new Integer(this.profile.getId()));
            vector.addElement(this.transferId);
            vector.addElement(new Integer(this.fileSize));
            vector.addElement(new Integer(sent));
            vector.addElement(buffer);
            synchronized (this.lock) {
                // Resetting response and sending while holding lock means a reply notified under
                // the same lock cannot slip in between the send and the wait.
                this.response = 0;
                TransferManager.sendCommand((byte)3, vector, this);
                try {
                    if (this.running) { // a cancel may have come already
                        this.lock.wait();
                    }
                }
                catch (Exception ignored) {}
            }
            // 3 and 4 fail with -8 and -9; 0 (no reply set, as after abort) or any unknown code
            // stops without a failure message.
            switch (this.response) {
                case 1:
                case 2: {
                    break;
                }
                case 3: {
                    this.failSend(-8, null);
                    this.running = false;
                    break;
                }
                case 4: {
                    this.failSend(-9, null);
                    this.running = false;
                    break;
                }
                default: {
                    this.running = false;
                    break;
                }
            }
            if (!this.running) {
                break;
            }
            sent += buffer.length;
            remaining -= buffer.length;
            this.showProgress(sent);
        }
        // Completion is shown only when every byte was sent; a stopped or failed send keeps its
        // last status.
        if (sent == this.fileSize) {
            this.transferView.icon = Icons.get(Icons.SENT);
            this.showStatus(new StringBuffer().append(Strings.get("Sending completed")).append(".").toString());
        }
        // Whatever the outcome, the menu ends as Hide and Cancel, the streams close and the id
        // leaves outgoingTransfers.
        this.showHideCancel();
        try {
            if (in != null) {
                in.close();
            }
        }
        catch (Exception ignored) {}
        try {
            if (conn != null) {
                conn.close();
            }
        }
        catch (Exception ignored) {}
        TransferManager.getInstance().outgoingTransfers.remove(StringUtil.nullToEmpty(this.transferId));
    }

	public final void onReply(final byte reply, final String transferId) {
        // Stores the id given with the reply; 1 starts sending, 2 to 4 report rejection, timeout
        // or offline with a Hide and Cancel menu, and any other code fails with -1.
        this.transferId = transferId;
        switch (reply) {
            case 1: {
                synchronized (this.actions) {
                    this.actions.removeAllElements();
                    this.actions.addElement(FileSender.STOP_COMMAND);
                    this.actions.addElement(FileSender.CANCEL_COMMAND);
                }
                this.running = true; // before the thread: a cancel may come first
                new Thread(this).start();
                return;
            }
            case 2: {
                synchronized (this.actions) {
                    this.actions.removeAllElements();
                    this.actions.addElement(FileSender.HIDE_COMMAND);
                    this.actions.addElement(FileSender.CANCEL_COMMAND);
                }
                this.showStatus(StringUtil.replace(Strings.get("Rejected by %NAME%."), "%NAME%", this.profile.getSession().contact.getName()));
                return;
            }
            case 3: {
                synchronized (this.actions) {
                    this.actions.removeAllElements();
                    this.actions.addElement(FileSender.HIDE_COMMAND);
                    this.actions.addElement(FileSender.CANCEL_COMMAND);
                }
                this.showStatus(Strings.get("Timed out."));
                return;
            }
            case 4: {
                synchronized (this.actions) {
                    this.actions.removeAllElements();
                    this.actions.addElement(FileSender.HIDE_COMMAND);
                    this.actions.addElement(FileSender.CANCEL_COMMAND);
                }
                this.showStatus(new StringBuffer().append(this.profile.getSession().contact.getName()).append(" ").append(Strings.get("is offline.")).toString());
                return;
            }
            default: {
                this.failSend(-1, null);
                return;
            }
        }
    }

    static {
        // Shared by every sender; Cancel has priority 1000 and the others 1.
        FileSender.RESUME_COMMAND = new MenuCommand("Resume", Command.SCREEN, 1);
        FileSender.HIDE_COMMAND = new MenuCommand("Hide", Command.SCREEN, 1);
        FileSender.STOP_COMMAND = new MenuCommand("Stop", Command.SCREEN, 1);
        FileSender.CANCEL_COMMAND = new MenuCommand("Cancel", Command.SCREEN, 1000);
    }
}

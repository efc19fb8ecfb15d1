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
    private static final byte[] EMPTY_BYTES = new byte[0];
    public CommunityProfile context;
    public String transferInfo;
    public String fileUrl;
    public String fileName;
    public int fileSize;
    public byte[] dataBuffer;
    public String peerName;
    private MessageItem transferView;
    private static MenuCommand RESUME_COMMAND;
    private static MenuCommand HIDE_COMMAND;
    private static MenuCommand STOP_COMMAND;
    private static MenuCommand CANCEL_COMMAND;
    private Vector actions;
    private boolean running;
    public Object lock;
    public byte response;
    public int resumeOffset;

    public FileSender(final CommunityProfile context) {
        super();
        this.dataBuffer = FileSender.EMPTY_BYTES;
        this.actions = new Vector();
        this.running = false;
        this.lock = new Object();
        this.response = 0;
        this.resumeOffset = 0;
        this.context = context;
        (this.transferView = new MessageItem(context.getChat().chat)).setTag("sleep(0)");
        this.transferView.setFlags(256);
        this.transferView.setIntProperty("xMargin", 0);
        this.transferView.setImage(Icons.get(Icons.FILE_SEND));
        this.transferView.setListener(this);
    }

    public final void showActions() {
        this.context.getChat().chat.showChoice(Strings.translate("Please select an action"), this, this.actions, 0);
    }

    public final void cancel() {
        this.abort(Strings.translate("Cancelled by user."));
        TransferManager.getInstance();
        TransferManager.sendText(this.peerName);
    }

    @Override
	public final void commandAction(final Command command, final Displayable displayable) {
        if (command == FileSender.HIDE_COMMAND) {
            this.context.getChat().chat.removeItem((FormItem)this.transferView);
            return;
        }
        if (command == FileSender.STOP_COMMAND) {
            this.context.getChat().chat.removeItem((FormItem)this.transferView);
            this.cancel();
            return;
        }
        if (command == FileSender.RESUME_COMMAND) {
            this.running = true;
            new Thread(this).start();
        }
    }

    public final void abort(final String s) {
        synchronized (this.lock) {
            this.running = false;
            this.lock.notifyAll();
        }
        TransferManager.getInstance().pendingTransfers.remove(StringUtil.nullToEmpty(this.transferInfo));
        TransferManager.getInstance().outgoingTransfers.remove(StringUtil.nullToEmpty(this.peerName));
        this.showStatus(s);
    }

    @Override
	public final void onDataReceived(final String s, final byte[] array) {
    }

    @Override
	public final byte[] readChunk(final int n, final int n2, final Object o, final int[] array) {
        return null;
    }

	public final void prepareReceive(final String s, final String peerName, final int resumeOffset) {
        if (StringUtil.isEmpty(s)) {
            return;
        }
        this.peerName = peerName;
        this.transferInfo = s;
        final String[] array = StringUtil.split(s, "|");
        this.fileUrl = array[0];
        this.fileSize = Integer.parseInt(array[1]);
        this.fileName = StringUtil.fileName(this.fileUrl);
        this.resumeOffset = resumeOffset;
        TransferManager.getInstance().outgoingTransfers.put(peerName, this);
        synchronized (this.actions) {
            this.actions.removeAllElements();
            this.actions.addElement(FileSender.RESUME_COMMAND);
            this.actions.addElement(FileSender.STOP_COMMAND);
            this.actions.addElement(FileSender.CANCEL_COMMAND);
        }
        this.transferView.setTitle(new StringBuffer().append(Strings.translate("Unfinished file sending")).append(": ").append(this.fileName).toString());
        this.transferView.setDetails(new StringBuffer().append(Strings.translate("Filename")).append(": ").append(this.fileName).append("\n").append(Strings.translate("Size")).append(": ").append(this.fileSize).append(" bytes\n").append(Strings.translate("Click here to select an action")).toString());
        this.transferView.setTime(TimeFormatter.formatTime(System.currentTimeMillis()));
        this.context.getChat().chat.addItem(this.transferView);
        this.context.getChat().setActive(true);
    }

    public final void onProgress(final String fileUrl, final String fileName, final int fileSize, final long n) {
        this.transferInfo = new StringBuffer().append(fileUrl).append("|").append(fileSize).append("|").append(n).toString();
        this.fileUrl = fileUrl;
        this.fileName = fileName;
        this.fileSize = fileSize;
        synchronized (this.actions) {
            this.actions.removeAllElements();
            this.actions.addElement(FileSender.STOP_COMMAND);
            this.actions.addElement(FileSender.CANCEL_COMMAND);
        }
        this.transferView.setTitle(new StringBuffer().append(Strings.translate("Sending")).append(" ").append(this.fileName).toString());
        this.transferView.setDetails(Strings.translate("Waiting for response"));
        this.transferView.setTime(TimeFormatter.formatTime(System.currentTimeMillis()));
        this.context.getChat().chat.addItem(this.transferView);
        TransferManager.getInstance().pendingTransfers.put(this.transferInfo, this);
        final Vector vector;
        (vector = new Vector()).addElement(new Integer(this.context.getAccountId()));
        vector.addElement(this.transferInfo);
        vector.addElement(this.fileName);
        vector.addElement(new Integer(fileSize));
        vector.addElement(this.dataBuffer);
        TransferManager.sendCommand((byte)1, vector, null);
    }

    @Override
	public final void onResult(final String s, final String s2, final byte b) {
    }

    @Override
	public final byte onIncoming(final String s, final String s2, final String s3, final int n, final int n2, final byte[] array, final Object o) {
        return 0;
    }

    private void showStatus(final String text) {
        this.transferView.setDetails(text);
        this.context.getChat().chat.refresh();
    }

    /** The progress line, unless a cancel has already put its own text there. */
    private void showProgress(final int sent) {
        synchronized (this.lock) {
            if (this.running) {
                this.showStatus(new StringBuffer().append(Strings.translate("Transmitting")).append(" ").append(sent * 100L / Math.max(1, this.fileSize)).append("%...").toString());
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

    private void failSend(final int n, final String s) {
        this.showHideCancel();
        this.transferView.icon = Icons.get(Icons.SEND_FAILED);
        this.showStatus(new StringBuffer().append(Strings.translate("Sending failed")).append(". (").append(StringUtil.isEmpty(s) ? new StringBuffer().append("").append(n).toString() : s).append(")").toString());
    }

    // Streams the file to the peer chunk by chunk, waiting for a reply after each chunk.
    @Override
	public final void run() {
        if (!this.running) {
            return; // cancelled before the thread started
        }
        this.transferView.setTitle(new StringBuffer().append(Strings.translate("Sending")).append(" ").append(this.fileName).toString());
        synchronized (this.actions) {
            this.actions.removeAllElements();
            this.actions.addElement(FileSender.STOP_COMMAND);
            this.actions.addElement(FileSender.CANCEL_COMMAND);
        }
        Connection open;
        try {
            open = Connector.open(this.fileUrl, 1);
        }
        catch (Exception ex) {
            MORANGE.log(new StringBuffer().append("FTSR1: ").append(this.fileUrl).append(" ").append(this.peerName).append(" ").append(ex).toString());
            this.failSend(-2, Strings.translate("File no longer exists"));
            return;
        }
        if (!(open instanceof StreamConnection)) {
            MORANGE.log(new StringBuffer().append("FTSR2: ").append(this.fileUrl).append(" ").append(this.peerName).append(" ").append(open).toString());
            this.failSend(-3, null);
            try {
                if (open != null) {
                    open.close();
                }
            }
            catch (Exception ex2) {}
            return;
        }
        DataInputStream openDataInputStream = null;
        try {
            openDataInputStream = ((StreamConnection)open).openDataInputStream();
        }
        catch (Exception ex3) {
            MORANGE.log(new StringBuffer().append("FTSR3: ").append(this.fileUrl).append(" ").append(this.peerName).append(" ").append(ex3).toString());
            this.failSend(-4, null);
            try {
                if (openDataInputStream != null) {
                    openDataInputStream.close();
                }
            }
            catch (Exception ex4) {}
            try {
                if (open != null) {
                    open.close();
                }
            }
            catch (Exception ex5) {}
            return;
        }
        System.gc();
        int n = (int)(Runtime.getRuntime().freeMemory() / 10L);
        if (n == 0) {
            this.failSend(-5, Strings.translate("Memory not enough."));
            try {
                if (openDataInputStream != null) {
                    openDataInputStream.close();
                }
            }
            catch (Exception ex6) {}
            try {
                if (open != null) {
                    open.close();
                }
            }
            catch (Exception ex7) {}
            return;
        }
        if (n > 100000) {
            n = 100000;
        }
        if (n > this.fileSize) {
            n = this.fileSize;
        }
        byte[] buffer;
        if ((buffer = Dialogs.allocate(n)) == null) {
            this.failSend(-6, Strings.translate("Memory not enough."));
            try {
                if (openDataInputStream != null) {
                    openDataInputStream.close();
                    openDataInputStream = null;
                }
            }
            catch (Exception ex8) {}
            try {
                if (open != null) {
                    open.close();
                    open = null;
                }
            }
            catch (Exception ex9) {}
            return;
        }
        int sent = 0;
        int remaining = this.fileSize;
        this.transferView.icon = Icons.get(Icons.SENDING);
        this.showProgress(0);
        while (this.running && remaining > 0) {
            if (remaining < buffer.length) {
                System.gc();
                buffer = Dialogs.allocate(remaining);
            }
            try {
                if (this.resumeOffset > 0) {
                    sent = this.resumeOffset;
                    remaining -= this.resumeOffset;
                    if (remaining < buffer.length) {
                        buffer = Dialogs.allocate(remaining);
                    }
                    Dialogs.skip(openDataInputStream, this.resumeOffset);
                    this.resumeOffset = 0;
                }
                openDataInputStream.readFully(buffer);
            }
            catch (Exception ex10) {
                MORANGE.log(new StringBuffer().append("FTSR4: ").append(this.fileUrl).append(" ").append(this.peerName).append(" ").append(ex10).toString());
                this.failSend(-7, null);
                break;
            }
            final Vector vector;
            (vector = new Vector()).addElement(new Integer(this.context.getAccountId()));
            vector.addElement(this.peerName);
            vector.addElement(new Integer(this.fileSize));
            vector.addElement(new Integer(sent));
            vector.addElement(buffer);
            synchronized (this.lock) {
                this.response = 0;
                TransferManager.sendCommand((byte)3, vector, this);
                try {
                    if (this.running) { // a cancel may have come already
                        this.lock.wait();
                    }
                }
                catch (Exception ex11) {}
            }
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
        if (sent == this.fileSize) {
            this.transferView.icon = Icons.get(Icons.SENT);
            this.showStatus(new StringBuffer().append(Strings.translate("Sending completed")).append(".").toString());
        }
        this.showHideCancel();
        try {
            if (openDataInputStream != null) {
                openDataInputStream.close();
            }
        }
        catch (Exception ex12) {}
        try {
            if (open != null) {
                open.close();
            }
        }
        catch (Exception ex13) {}
        TransferManager.getInstance().outgoingTransfers.remove(StringUtil.nullToEmpty(this.peerName));
    }

	public final void onReply(final byte b, final String peerName) {
        this.peerName = peerName;
        switch (b) {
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
                this.showStatus(StringUtil.replace(Strings.translate("Rejected by %NAME%."), "%NAME%", this.context.getChat().contact.getName()));
                return;
            }
            case 3: {
                synchronized (this.actions) {
                    this.actions.removeAllElements();
                    this.actions.addElement(FileSender.HIDE_COMMAND);
                    this.actions.addElement(FileSender.CANCEL_COMMAND);
                }
                this.showStatus(Strings.translate("Timed out."));
                return;
            }
            case 4: {
                synchronized (this.actions) {
                    this.actions.removeAllElements();
                    this.actions.addElement(FileSender.HIDE_COMMAND);
                    this.actions.addElement(FileSender.CANCEL_COMMAND);
                }
                this.showStatus(new StringBuffer().append(this.context.getChat().contact.getName()).append(" ").append(Strings.translate("is offline.")).toString());
                return;
            }
            default: {
                this.failSend(-1, null);
                return;
            }
        }
    }

    static {
        FileSender.RESUME_COMMAND = new MenuCommand("Resume", 1, 1);
        FileSender.HIDE_COMMAND = new MenuCommand("Hide", 1, 1);
        FileSender.STOP_COMMAND = new MenuCommand("Stop", 1, 1);
        FileSender.CANCEL_COMMAND = new MenuCommand("Cancel", 1, 1000);
    }
}

/*
 * Shows an incoming file offer as an item in the owner's form and, once the offer is accepted or
 * resumed, receives the file on a separate thread. The constructor builds the item and its first
 * command list, showActions offers that list, and commandAction starts run on a new thread for
 * Accept or Resume. run gets an output connection, reusing a stored location when resuming. It
 * then requests the file one chunk at a time, blocking on lock until peerSignal and chunk have
 * been set and lock notified, and writes each chunk to the stream. abort and the request loop
 * share lock and running, and the commands vector is rebuilt under its own monitor at each stage.
 */
package unnamed;

import Main.MORANGE;

import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ActionItem implements FileCallback, CommandListener, Runnable, TransferItem
{
  /**
   * True when the item was created for an unfinished transfer; run then skips sending the accept
   * signal.
   */
  private boolean resumable = false;

  public CommunityProfile owner;
  public String fileName;
  public int fileSize;
  public String transferId;

  /**
   * Item that shows this transfer's title, status text and icon; every status update goes through
   * it.
   */
  private MessageItem transferView;
  /**
   * Shared by all instances and compared by identity in commandAction, so each must stay a single
   * object.
   */
  private static MenuCommand resumeCommand = new MenuCommand("Resume", Command.SCREEN, 1);
  private static MenuCommand hideCommand = new MenuCommand("Hide", Command.SCREEN, 1);
  private static MenuCommand openCommand = new MenuCommand("Open", Command.SCREEN, 1);
  private static MenuCommand acceptCommand = new MenuCommand("Accept", Command.SCREEN, 1);
  private static MenuCommand rejectCommand = new MenuCommand("Reject", Command.SCREEN, 2);
  private static MenuCommand stopCommand = new MenuCommand("Stop", Command.SCREEN, 1);
  private static MenuCommand cancelCommand = new MenuCommand("Cancel", Command.SCREEN, 1000);

  /**
   * Choice list offered by showActions and rebuilt under its own monitor: accept/reject or
   * resume/stop at first, stop while receiving, and open/hide at the end.
   */
  private Vector commands = new Vector();
  /**
   * Two-slot out-parameter filled by openForResume or saveFile. Slot 0 holds a Connection, and
   * slot 1 holds the current size after openForResume or the location after saveFile; run also waits
   * on this array.
   */
  private Object[] result = new Object[2];

  /**
   * Where the file is written; it is persisted under the hashed FTR_ key so an interrupted receive
   * can be resumed.
   */
  private String storedLocation;

  /**
   * Condition of the receive loop; abort and a failing peer signal clear it.
   */
  private boolean running = false;

  public ActionItem(CommunityProfile owner, String transferId, String fileName, int fileSize, byte[] image, boolean resume)
  {
    resumable = resume;

    this.owner = owner;
    this.transferId = transferId;
    this.fileName = fileName;
    this.fileSize = fileSize;

    transferView = new MessageItem(owner.getSession().chat);
    transferView.setData(this);

    synchronized (commands)
    {
      commands.removeAllElements();

      // A resumed transfer offers resume and stop, a new offer offers accept and reject, and
      // cancel is always last.
      if (resume)
      {
        commands.addElement(resumeCommand);
        commands.addElement(stopCommand);
      }
      else
      {
        commands.addElement(acceptCommand);
        commands.addElement(rejectCommand);
      }

      commands.addElement(cancelCommand);
    }

    if (resume)
      transferView.setTitle(Strings.get("Unfinished file receiving") + ": " + fileName);
    else
      transferView.setTitle(StringUtil.replace(Strings.get("%NAME% is sending you a file"), "%NAME%", owner.getName()));
    transferView.setTime(TimeFormatter.format(System.currentTimeMillis()));
    transferView.setText(Strings.get("Filename") + ": " + fileName + "\n"
                + Strings.get("Size") + ": " + fileSize + " bytes" + "\n"
                + Strings.get("Click here to select an action"));
    transferView.setKind("url");
    transferView.setIntProperty("xMargin", 0);
    transferView.setFlags(256);
    transferView.setIcon(Icons.get(Icons.ICON_FILE));

    // A non-empty thumbnail replaces the default file icon.
    if ((image != null) && (image.length > 0))
      transferView.setIcon(ImageLoader.loadImage(image));

    owner.getSession().chat.addItem(transferView);
    owner.getSession().setActive(true);
  }

  public final void showActions()
  {
    owner.getSession().chat.showChoice(Strings.get("Please select an action"), this, commands, 0);
  }

  /**
   * Settings keys are the MD5 hash of "FTR_" plus the transferId, so the same transfer always maps
   * to the same record.
   */
  private static String toKey(String key)
  {
    return new Md5().hash(key);
  }

  /**
   * Drops the transfer from incomingTransfers and deletes its persisted location, so a later run
   * starts fresh instead of resuming.
   */
  private void cleanup()
  {
    TransferManager.getInstance().incomingTransfers.remove(StringUtil.nullToEmpty(transferId));
    Settings.open(toKey("FTR_" + transferId)).delete();
  }

  private void setStatus(String status)
  {
    transferView.setText(status);
    owner.getSession().chat.refresh();
  }

  /**
   * Sends command 2 with the transferId and a signal byte; run sends 1 on acceptance and reject
   * sends 2.
   */
  private void sendSignal(byte signal)
  {
    Vector parameters = new Vector();
    parameters.addElement(transferId);
    parameters.addElement(new Byte(signal));
    TransferManager.sendCommand((byte) 2, parameters, null);
  }

  public final void cancel()
  {
    abort(Strings.get("Cancelled by user."));
    TransferManager.getInstance().sendText(transferId);
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == hideCommand)
      owner.getSession().chat.removeItem(transferView);
    else if (command == openCommand)
    {
      try
      {
        FileOpener.open(storedLocation);
      }
      catch (Exception ex)
      {
        MORANGE.log("FTRO: " + storedLocation + " " + ex);
      }
    }
    else if (command == acceptCommand)
      new Thread(this).start();
    else if (command == rejectCommand)
    {
      owner.getSession().chat.removeItem(transferView);

      sendSignal((byte) 2);
    }
    else if (command == stopCommand)
    {
      owner.getSession().chat.removeItem(transferView);

      TransferManager.getInstance().sendText(transferId);

      abort(Strings.get("Cancelled by user."));
    }
    else if (command == resumeCommand)
      new Thread(this).start();
  }

  /**
   * Handshake monitor: run waits on it after each chunk request, and abort notifies it so a
   * waiting run wakes.
   */
  public Object lock = new Object();
  /**
   * Reply slots reset to 0 and null before each request; the loop goes on only when peerSignal is
   * 1 or 3, and it then writes chunk.
   */
  public byte peerSignal = 0;
  public byte[] chunk = null;

  /**
   * Clears running and wakes a waiting run under lock. peerSignal is still 0 in that case, so the
   * switch's default branch ends the loop, and the state is then cleaned up and the status shown.
   */
  public final void abort(String status)
  {
    synchronized (lock)
    {
      running = false;
      lock.notifyAll();
    }

    cleanup();

    transferView.icon = null;
    setStatus(status);
  }

	public final void onDataReceived(String name, byte[] data)
  {
  }

	public final byte[] readChunk(int offset, int max, Object lock, int[] total)
  {
    return null;
  }

  public final void onFilePicked(String url, String name, int size, long modified)
  {
  }

  public final void onResult(String url, String name, byte code)
  {
  }

  public final byte onUploadSlice(String key, String md5, String fileName, int size, int offset, byte[] slice, Object lock)
  {
    return 0;
  }

  /**
   * Replaces the commands with hide and cancel and shows the error icon. An empty explanation
   * falls back to the code, so showFailure(-2, null) ends the text with " (-2)".
   */
  private void showFailure(int code, String explanation)
  {
    synchronized (commands)
    {
      commands.removeAllElements();
      commands.addElement(hideCommand);
      commands.addElement(cancelCommand);
    }

    transferView.icon = Icons.get(Icons.SEND_FAILED);

    if (StringUtil.isEmpty(explanation))
      explanation = "" + code;

    setStatus(Strings.get("Receiving failed") + ". (" + explanation + ")");
  }

  public final void run()
  {
    running = true;

    Connection conn = null;

    int beginSize = 0;

    // A non-empty stored location means an earlier attempt can be resumed.
    storedLocation = StringUtil.fromBytes(Settings.get(toKey("FTR_" + transferId)));

    if (!StringUtil.isEmpty(storedLocation))
    {
      FileSupport.getFileImpl().openForResume(storedLocation, result);

      // A null connection means the earlier file cannot be resumed, so the slots and location are
      // cleared and a fresh file is requested below.
      if (result[0] == null)
      {
        result[1] = null;
        result[0] = null;

        storedLocation = null;
      }
      else
      {
        conn = (Connection) result[0];
        beginSize = ((Integer) result[1]).intValue(); //current size of temporary file, data after this position will be requested from sender
      }
    }

    if (StringUtil.isEmpty(storedLocation))
    {
      /* Wait until the connection and location have been provided */
      synchronized (result)
      {
        FileSupport.getFileImpl().saveFile(this, fileName, fileSize, result);

        try
        {
          result.wait();
        }
        catch (Exception e)
        {
        }
      }

      conn = (Connection) result[0];
      storedLocation = (String) result[1];

    }

    // Without a connection there is nothing to write to, so run ends and the command list is left
    // as it was.
    if (conn == null)
      return;

    synchronized (commands)
    {
      commands.removeAllElements();
      commands.addElement(stopCommand);
      commands.addElement(cancelCommand);
    }
    transferView.setTitle(Strings.get("Receiving") + " " + fileName);
    setStatus(Strings.get("Receiving") + " " + fileName);

    // Failure codes -1, -2 and -3 mark the setup step that failed, and each path closes whatever
    // it opened.
    if (!(conn instanceof StreamConnection))
    {
      MORANGE.log("FTRR1: " + storedLocation + " " + transferId + " " + conn);
      showFailure(-1, null);
      try
      {
        if (conn != null)
          conn.close();
      }
      catch (Exception ignored)
      {
      }
      return;
    }

    DataOutputStream stream = null;
    int completed = 0;

    try
    {
      stream = new DataOutputStream(((FileConnection) conn).openOutputStream(beginSize));
    }
    catch (Exception e)
    {
      MORANGE.log("FTRR2: " + storedLocation + " " + transferId + " " + e);
      showFailure(-2, null);
      try
      {
        if (stream != null)
          stream.close();
      }
      catch (Exception ignored)
      {
      }
      try
      {
        if (conn != null)
          conn.close();
      }
      catch (Exception ignored)
      {
      }
      return;
    }

    // Chunk size is a tenth of free memory after a collection, capped at 100000 and at the file
    // size; for example, 2,000,000 free bytes give 200000, capped to 100000, or to 30000 for a
    // 30000-byte file.
    System.gc();
    int size = (int) (Runtime.getRuntime().freeMemory() / 10);

    // Zero happens only when fewer than 10 bytes are free.
    if (size == 0)
    {
      showFailure(-3, Strings.get("Memory not enough."));
      try
      {
        if (stream != null)
          stream.close();
      }
      catch (Exception ignored)
      {
      }
      try
      {
        if (conn != null)
          conn.close();
      }
      catch (Exception ignored)
      {
      }
      return;
    }

    if (size > 100000)
      size = 100000;

    if (size > fileSize)
      size = fileSize;

    int left = fileSize - beginSize;

    completed = beginSize;
    // Integer percentage, for example 25000 of 100000 bytes gives 25.
    setStatus(Strings.get("Receiving") + " " + (completed * 100L / Math.max(1, fileSize)) + "%...");

    // The location is persisted before any data is requested, so an interrupted receive can find
    // it again.
    Settings.put(toKey("FTR_" + transferId), StringUtil.toBytes(storedLocation));

    // Registering under transferId lets the reply path find this item while the loop waits.
    TransferManager.getInstance().incomingTransfers.put(transferId, this);

    if (!resumable)
    {
      /* Tell the sender that the transfer was accepted. */
      sendSignal((byte) 1);
    }

    transferView.icon = Icons.get(Icons.SENDING);

    /* Request the data chunk by chunk, waiting for the reply to each request */
    while (running && (left > 0))
    {
      // The last request shrinks to what is left, for example left 30000 with size 100000 gives
      // 30000.
      if (left < size)
         size = left;

      Vector parameters = new Vector();
      parameters.addElement(new Integer(owner.getId()));
      parameters.addElement(transferId);
      parameters.addElement(new Integer(completed));
      parameters.addElement(new Integer(size));

      // The slots are reset, the request is sent and the wait begins under the same lock, so a
      // reply handler that locks lock cannot fill the slots before the wait starts.
      synchronized (lock)
      {
        peerSignal = 0;
        chunk = null;

        TransferManager.sendCommand((byte) 4, parameters, this);

        try
        {
          lock.wait();
        }
        catch (Exception ignored)
        {
        }
      }

      // 1 and 3 continue, 2 means the peer cancelled, and 4 and 5 are failures -5 and -6; any
      // other value, including 0 after an abort wake, stops the loop.
      switch (peerSignal)
      {
        case 1:
        case 3:

          break;

        case 2:

          setStatus(Strings.get("Cancelled by peer"));
          running = false;

          break;

        case 4:

          showFailure(-5, null);
          running = false;

          break;

        case 5:

          showFailure(-6, null);
          running = false;

          break;

        default:

          running = false;

          break;
      }

      if (!running)
        break;

      try
      {
        // A write error leaves the loop with completed short of fileSize, so the transfer is not
        // shown as complete.
        stream.write(chunk);
      }
      catch (Exception e)
      {
        MORANGE.log("FTRR3: " + storedLocation + " " + transferId + " " + e);
        break;
      }

      // Progress advances by the length actually received, not by the requested size.
      completed += chunk.length;
      left -= chunk.length;

      chunk = null;

      setStatus(Strings.get("Receiving") + " " + (completed * 100L / Math.max(1, fileSize)) + "%...");
    }

    // Only an exact byte match counts as a finished receive.
    if (completed == fileSize)
    {
      transferView.icon = Icons.get(Icons.SENT);
      setStatus(Strings.get("Receiving completed") + ".");
    }

    try
    {
      if (stream != null)
        stream.close();
    }
    catch (Exception ignored)
    {
    }

    try
    {
      if (conn != null)
        conn.close();
    }
    catch (Exception ignored)
    {
    }

    // Cleanup runs on every outcome, so the persisted location is gone even after a failure.
    cleanup();

    synchronized (commands)
    {
      commands.removeAllElements();

      // Open is offered only for a complete file.
      if (completed == fileSize)
        commands.addElement(openCommand);

      commands.addElement(hideCommand);
      commands.addElement(cancelCommand);
    }
  }
}

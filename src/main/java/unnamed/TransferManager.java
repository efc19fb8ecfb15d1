/*
 * A singleton that handles transfer messages on the app connection: it registers itself for
 * TransferMessage.TYPE when created, decodes incoming messages in readValue and dispatches them by
 * command code in storeValue. Replies to requests this side sent are matched through the
 * connection context and handed to a waiting FileSender or ActionItem by setting its reply and
 * notifying its lock. Offers from peers create a new FileSender or ActionItem for the sending
 * profile. Three tables track pending, outgoing and incoming transfers.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class TransferManager implements MessageHandler {
    private static TransferManager instance;
    public Hashtable pendingTransfers;
    public Hashtable outgoingTransfers;
    public Hashtable incomingTransfers;

    /**
     * instance is assigned before registration, so getInstance gets the object even though the
     * result of new is discarded.
     */
    private TransferManager() {
        pendingTransfers = new Hashtable();
        outgoingTransfers = new Hashtable();
        incomingTransfers = new Hashtable();
        instance = this;
        MORANGE.instance.connection.handlers.register(TransferMessage.TYPE, this);
        return;
    }

    public static synchronized TransferManager getInstance() {
        if (instance == null) {
            new TransferManager();
        }
        return instance;
    }

    public static void startTransfer(CommunityProfile profile) {
        // FileSupport is asked to browse with a FileSender bound to the profile as its callback.
        FileSupport.getFileImpl().pickFilePath(new FileSender(profile), null, 0);
        return;
    }

    /**
     * Code 5 is sent with the text as its only argument and no context, so no request id is
     * attached.
     */
    public static void sendText(String text) {
        if (!StringUtil.isEmpty(text)) {
            Vector vec = new Vector();
            vec.addElement(text);
            TransferManager.sendCommand((byte) 5, vec, null);
        }

        return;
    }

    // Looks up the profile, creating and registering it when unknown
    private static CommunityProfile findProfile(int id, String name) {
        CommunityProfile profile;
        // An unknown profile is created with settings slot 1 set to 1 and added; any profile
        // without info is then loaded.
        if ((profile = ProfileStore.getInstance().getProfile(id)) == null) {
            (profile = new CommunityProfile(id, name)).data.setFlag((byte) 1, (byte) 1);
            ProfileStore.getInstance().addProfile(profile);
        }
        if (profile.getSession() == null) {
            ProfileStore.getInstance().openChat(profile, false, false);
        }
        return profile;
    }

    public final Message readValue(int type, InputStream in) throws IOException {
        return new TransferMessage().read(in);
    }

    public final void storeValue(String key, Message value) {
        // Messages that Dialogs.accepts rejects for the current session are dropped before any
        // cast.
        if (!Dialogs.accept(value, AlertScreen.current)) {
            return;
        }

        try {
            TransferMessage command = (TransferMessage) value;
            // The context stored when the request was sent; for codes 3 and 4 its type must match
            // the code, or the cast throws into the catch below.
            Object context = MORANGE.instance.connection.getContext(key);
            byte cmd = command.type;
            Vector args = command.values;

            switch (cmd) {
                case 3: {
                    FileSender sender = (FileSender) context;
                    // Setting reply and notifying while holding the object's own lock wakes the
                    // thread waiting for this answer.
                    synchronized (sender.lock) {
                        sender.response = (Byte) args.elementAt(0);
                        sender.lock.notifyAll();
                        return;
                    }
                }
                case 4: {
                    ActionItem item = (ActionItem) context;
                    synchronized (item.lock) {
                        item.peerSignal = (Byte) args.elementAt(0);
                        // Code 4 carries the reply byte at index 0 and the data at index 3.
                        item.chunk = (byte[]) args.elementAt(3);
                        item.lock.notifyAll();
                        return;
                    }
                }
                case 51: {
                    // For codes 51, 53 and 54, args 0 and 1 hold the peer's profile id and name.
                    CommunityProfile profile = findProfile(((Integer) args.elementAt(0)).intValue(), (String) args.elementAt(1));
                    new ActionItem(profile, (String) args.elementAt(2), (String) args.elementAt(3), (Integer) args.elementAt(4), (byte[]) args.elementAt(5), false);
                    break;
                }
                case 52: {
                    int profileId = ((Integer) args.elementAt(0)).intValue();
                    String name = (String) args.elementAt(2);
                    // Args 0 and 1 hold the peer's profile id and the offer's info, the key the
                    // sender was kept under. The pending sender is removed and kept only if its
                    // profile id matches; otherwise the name is sent back as text with code 5.
                    FileSender sender = (FileSender) this.pendingTransfers.remove(args.elementAt(1));
                    if (sender != null && sender.profile.getId() == profileId) {
                        outgoingTransfers.put(name, sender);
                        sender.onReply(((Byte) args.elementAt(3)).byteValue(), name);
                        break;
                    }

                    TransferManager.sendText(name);
                    break;
                }
                case 53: {
                    String info = (String) args.elementAt(2);
                    // An offer whose info is already pending is ignored; otherwise a FileSender
                    // that offers to resume the sending is set up from args 3 and 4.
                    FileSender sender = (FileSender) this.pendingTransfers.get(info);
                    if (sender == null) {
                        CommunityProfile profile = findProfile(((Integer) args.elementAt(0)).intValue(), (String) args.elementAt(1));
                        new FileSender(profile).prepareResume(info, (String) args.elementAt(3), ((Integer) args.elementAt(4)).intValue());
                        break;
                    }

                    return;
                }
                case 54: {
                    String name = (String) args.elementAt(2);
                    ActionItem item = (ActionItem) incomingTransfers.get(name);
                    if (item == null) {
                        CommunityProfile profile = findProfile(((Integer) args.elementAt(0)).intValue(), (String) args.elementAt(1));
                        new ActionItem(profile, name, (String) args.elementAt(3), (Integer) args.elementAt(4), null, true);
                        break;
                    }

                    return;
                }
                case 55: {
                    // A cancel by name reaches both an outgoing sender and an incoming item under
                    // that name.
                    String name = (String) args.elementAt(0);
                    FileSender sender = (FileSender) outgoingTransfers.get(name);
                    if (sender != null) {
                        sender.abort(Strings.get("Cancelled by peer"));
                    }

                    ActionItem item = (ActionItem) incomingTransfers.get(name);
                    if (item != null) {
                        item.abort(Strings.get("Cancelled by peer"));
                    }

                    return;
                }
                default:
                    return;
            }
        } catch (Exception e) {
            // Any cast, index or missing-context error is logged with this prefix and the message
            // is dropped.
            MORANGE.log("PFT: " + e);
        }
    }

    public static void sendCommand(byte code, Vector args, Object context) {
        // A request id is made only when a context is given, so that replies can be routed back
        // through getContext.
        MORANGE.instance.connection.send((context == null ? null : Dialogs.createRequestId()), TransferMessage.TYPE, 0, new TransferMessage().build(code, args), context);
    }
}

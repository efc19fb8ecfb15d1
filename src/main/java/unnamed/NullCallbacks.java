/*
 * Gives one object that satisfies a long list of callback, listener, provider and view interfaces,
 * with no state and no behaviour. Every void method returns at once; every query answers with a
 * fixed value: null for objects, strings and arrays, false for most booleans, and 0 for most
 * numbers. A few answers differ: priority, getIndex and getLength return -1, and isEnabled returns
 * true. Methods that take a callback, a listener or an output array never call or fill it, and
 * methods that take streams neither read nor write them. An instance can therefore stand wherever
 * any of these interfaces is required, and calls on it have no effect.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Implements many callback interfaces with methods that do nothing;
 * methods with a result return a fixed default.
 */
public final class NullCallbacks implements
        ChatHandler,
        TimeListener,
        Callback,
        ValueCodec,
        ProtocolListener,
        Provider,
        HostContext,
        Observer,
        Factory,
        Player,
        CommandHandler,
        SplashListener,
        ChatObserver,
        FeedListener,
        ModeListener,
        Link,
        ListHost,
        FileCallback,
        Worker,
        Notice,
        Viewer,
        SplitListener,
        Producer,
        Creator,
        SmsGateway,
        Generator,
        DataEvent,
        TextReceiver,
        ModeObserver,
        CommunityService,
        Config,
        Tool,
        DataSink,
        DataSource,
        RecordListener,
        Item,
        AmbientListener,
        Listener,
        ResponseListener,
        ChatEvent,
        Assembler,
        SplashView,
        Hideable,
        PictureReceiver,
        Exporter,
        Composer,
        VectorHandler,
        Navigable,
        StartupListener,
        NavListener,
        PanelListener,
        DataHandler,
        Builder,
        Renderable {
    /**
     * Ignores the new index; no selection is tracked, so nothing later reflects it.
     */
    public final void onIndexChanged(int index) {
    }

    /**
     * Reports no elements, so a loop from 0 to this count runs zero times.
     */
    public final int getCount() {
        return 0;
    }

    public final int getSize() {
        return 0;
    }

    public final void onSelected(int pos) {
    }

    public final void onBytes(byte[] b) {
    }

    /**
     * Returns null rather than an empty array, so a caller reading the length has to test for null
     * first.
     */
    public final byte[] getBytes() {
        return null;
    }

    /**
     * The bytes are discarded; getBytes still returns null afterwards.
     */
    public final void setBytes(byte[] b) {
    }

    public final byte[] getPayload() {
        return null;
    }

    public final void onTimeChanged(long time) {
    }

    public final void onResult(Packet result) {
    }

    /**
     * Consumes nothing from the stream, so its position is unchanged; the declared IOException is
     * never thrown.
     */
    public final Payload readValue(int type, InputStream in)
            throws IOException {
        return null;
    }

    /**
     * The value is not stored, so a later lookup by the same key finds nothing here.
     */
    public final void storeValue(String key, Payload value) {
    }

    public final void onBegin() {
    }

    public final void onNote(String tag) {
    }

    public final void onEnd() {
    }

    public final void reset() {
    }

    public final void onStop() {
    }

    /**
     * Null, not an empty string; a caller that appends or measures the label has to handle it.
     */
    public final String getLabel() {
        return null;
    }

    public final void onPair(Object section, String k, String v) {
    }

    /**
     * Always returns null, whatever the title and root are.
     */
    public final Object lookup(String title, Object root) {
        return null;
    }

    public final void onPairInt(Object section, String k, int v) {
    }

    /**
     * No object is opened or created; the result is null whatever the arguments.
     */
    public final Object open(String key, String open, boolean id, Object m) {
        return null;
    }

    public final void onNamed(Object tree, String s) {
    }

    public final void onImage(Object context, Image img, byte[] caption, boolean k) {
    }

    /**
     * Null, so a caller that draws the icon has to fall back on its own image.
     */
    public final Image iconOf(Object node) {
        return null;
    }

    public final void setFlag(Object node, boolean flag) {
    }

    public final void onRemoved(Object node) {
    }

    public final void onAdded(Object node) {
    }

    public final void onItems(Object a, Vector items) {
    }

    public final void onTextOf(Object node, String s) {
    }

    public final void onToggled(Object node, boolean open) {
    }

    public final void onIcon(Object node, Image icon) {
    }

    public final void onIconCleared(Object node, Image icon) {
    }

    public final void onCode(Object node, byte code) {
    }

    public final void onObject(Object m) {
    }

    /**
     * Returns null even though this class itself implements Provider.
     */
    public final Provider getProvider() {
        return null;
    }

    /**
     * Two sendText overloads take their arguments in opposite orders, (String, Object) and
     * (Object, String); both do nothing.
     */
    public final void sendText(String text, Object source) {
    }

    public final void onTriple(String a, String b, int c) {
    }

    public final void onTripleB(String a, String b, int c) {
    }

    public final void endChat(Object peer) {
    }

    public final void flush() {
    }

    public final void onError(Object param) {
    }

    public final void sendText(Object peer, String message) {
    }

    public final void sendPicture(Object peer, byte[] data) {
    }

    public final void onFields(String methodname, String type0, String param0, String type1,
            String param1) {
    }

    /**
     * Rejects every path.
     */
    public final boolean isValid(String path) {
        return false;
    }

    public final void onAttached(HostContext ctx) {
    }

    public final void onNamedEvent(Object model, String name) {
    }

    public final void onFlagged(SplashView view, boolean flag) {
    }

    public final void onNotice(Notice event) {
    }

    /**
     * The handler is not kept, so it is never called.
     */
    public final void setVectorHandler(VectorHandler h) {
    }

    public final void sendAction(Object peer, byte action) {
    }

    public final void sendPing(Object peer) {
    }

    public final void onGrouped(Object result) {
    }

    public final void onDetailed(String context, String module, String key, String value,
            Vector conditions,
            Object obj, boolean isPieceMeal) {
    }

    public final void onMode(int mode) {
    }

    /**
     * The listener is dropped; no mode change is ever reported to it.
     */
    public final void setModeListener(ModeListener value) {
    }

    /**
     * Returns null and leaves the total array unwritten, so any count the caller seeded there
     * stays as it was.
     */
    public final byte[] readChunk(int offset, int max, Object lock, int[] total) {
        return null;
    }

    public final void onDataReceived(String name, byte[] data) {
    }

    public final void onFilePicked(String url, String name, int size, long modified) {
    }

    /**
     * Returns 0 for every slice and never touches the lock.
     */
    public final byte onUploadSlice(String key, String md5, String fileName, int size, int offset,
            byte[] slice,
            Object lock) {
        return 0;
    }

    public final void onResult(String url, String name, byte code) {
    }

    /**
     * Neither the callback nor the result array is used; result keeps its previous contents.
     */
    public final void saveFile(FileCallback callback, String fileName, int fileSize,
            Object[] result) {
    }

    /**
     * No picker is shown, and the callback never receives a chosen file.
     */
    public final void pickFile(FileCallback callback, String[] filters, int filterMode) {
    }

    public final void pickFilePath(FileCallback callback, String[] filters, int filterMode) {
    }

    public final void upload(FileCallback callback, String filePath, int offset, String key) {
    }

    /**
     * The result array is left as the caller passed it.
     */
    public final void openForResume(String path, Object[] result) {
    }

    public final void onEventObj(Notice event, Object value) {
    }

    public final boolean isReady() {
        return false;
    }

    public final void onReset() {
    }

    /**
     * Together with the other byte getters below, this returns 0 as the neutral code.
     */
    public final byte getKind() {
        return 0;
    }

    public final void onFlush() {
    }

    public final void onSpecs(String key, String name, String value, String xpath, String type) {
    }

    /**
     * This, getIndex and getLength return -1, unlike the count methods, which return 0.
     */
    public final int priority() {
        return -1;
    }

    public final int getIndex() {
        return -1;
    }

    public final int getLength() {
        return -1;
    }

    public final void onClear() {
    }

    public final void onRelease() {
    }

    public final void onSize(int w, int h) {
    }

    /**
     * The only predicate here that answers true.
     */
    public final boolean isEnabled() {
        return true;
    }

    public final void onConfigure(String title, String desc, String fields, String values,
            String s) {
    }

    public final boolean matches(String expression, String text, String expr2, String text2,
            String params) {
        return false;
    }

    public final void onToggle(String name, String key, int value, boolean validate) {
    }

    /**
     * Declines whether ok is true or false.
     */
    public final boolean onConfirm(boolean ok) {
        return false;
    }

    /**
     * Writes no bytes, and the stream is neither flushed nor closed.
     */
    public final void writeTo(OutputStream os) throws IOException {
    }

    public final byte getFlags() {
        return 0;
    }

    public final byte getMode() {
        return 0;
    }

    public final byte getState() {
        return 0;
    }

    public final byte getType() {
        return 0;
    }

    public final byte getLevel() {
        return 0;
    }

    public final byte getCode() {
        return 0;
    }

    public final void onPause() {
    }

    public final void onRestart() {
    }

    /**
     * The frame is discarded; the declared IOException is never thrown.
     */
    public final void onFrame(byte code, byte[] data) throws IOException {
    }

    /**
     * This and readOptional read nothing from the stream and report false.
     */
    public final boolean readInto(InputStream is, String expr, int i) {
        return false;
    }

    public final boolean readOptional(InputStream is, String s1, int i) {
        return false;
    }

    public final void syncPeerName() {
    }

    public final void leave() {
    }

    public final void sendPing() {
    }

    public final void onEvent(EventSource source, Object payload) {
    }

    public final void pingContact() {

    }

    public final boolean isOpen() {
        return false;
    }

    /**
     * Sends nothing and reports false, the same result SmsSender gives when sending fails.
     */
    public final boolean send(String number, String text) {
        return false;
    }

    public final boolean accepts(DataEvent evt) {
        return false;
    }

    public final void onTick() {
    }

    public final String describe() {
        return null;
    }

    public final void sendPicture(byte[] data, Image picture) {
    }

    public final void applySelection(Vector chosen) {
    }

    public final void onInt(int mid) {
    }

    public final void onRefresh() {
    }

    public final boolean hasName(String v) {
        return false;
    }

    public final void close() {
    }

    public final void onAction(MessageItem action) {
    }

    public final void onSelectIndex(int mask) {
    }

    /**
     * Returns no form; refresh below does nothing.
     */
    public final ItemForm getItemForm() { return null; }
    public final void refresh() {}
    public final Object find(Object v, String text, boolean b, boolean x) {
        return null;
    }

    public final Object lookupNamed(Object arg, String b) {
        return null;
    }

    public final void onAttach(Object obj) {
    }

    public final String getKey() {
        return null;
    }

    public final Agent getAgent() {
        return null;
    }

    /**
     * The agent is not kept, so getAgent still returns null after this call.
     */
    public final void setAgent(Agent agent) {
    }

    public final boolean isBusy() {
        return false;
    }

    /**
     * Returns 0, a valid position, even for an item that is not held; getIndex returns -1 instead.
     */
    public final int indexOf(Item item) {
        return 0;
    }

    public final int count() {
        return 0;
    }

    public final void onTask(Task event, Object action) {
    }

    public final void onFormData(WebForm form, byte[] responseContent) {
    }

    public final void onFinished() {
    }

    public final void sendFile(byte[] responseContent, String url) {
    }

    public final String getText() {
        return null;
    }

    public final boolean isEmpty() {
        return false;
    }

    public final void setData(byte[] data) {
    }

    public final boolean isVisible() {
        return false;
    }

    public final void onShow() {
    }

    /**
     * Measures every vector as 0.
     */
    public final byte measure(Vector value) {
        return 0;
    }

    public final void handle(Vector v) {
    }

    public final Image getImage(boolean selected) {
        return null;
    }

    public final void onUpdate(String projectId, String reason, int action, boolean override) {
    }

    public final void onLeave() {
    }

    public final void onUnload() {
    }

    public final String getNotificationText() {
        return null;
    }

    public final Image getIcon() {
        return null;

    }

    public final void setNode(Node node) {
    }

    /**
     * Maps every key code to 0, and getKeyName gives null for every key.
     */
    public final int getGameAction(int keyCode) {
        return 0;
    }

    public final String getKeyName(int keyCode) {
        return null;
    }

    public final void setFullScreenMode(boolean mode) {
    }

    /**
     * There is no display, so repaint and serviceRepaints draw nothing.
     */
    public final void repaint() {
    }

    public final void serviceRepaints() {
    }

    public final boolean hasPointerEvents() {
        return false;
    }

    /**
     * The listener is not stored and so never receives commands.
     */
    public final void setCommandListener(CommandListener l) {
    }

    public final void setTitle(String s) {
    }

    public final String getSubtitle() {
        return null;
    }

    public final Agent getDefaultAgent() {
        return null;
    }

    public final boolean isActive() {
        return false;
    }

    public final Image getOverlay() {
        return null;
    }

    public final boolean canSend() {
        return false;
    }

    public final boolean isConnected() {
        return false;
    }

    public final int getSlot() {
        return 0;
    }

    public final void onTitled(String s) {
    }

    /**
     * Ranks every item as equal to every other.
     */
    public final int compareTo(Item other) {
        return 0;
    }

    public final void execute() {
    }

    public final void openProfile(Object profile) {
    }

    public final void showPeerList(Object profile) {
    }

    /**
     * Like openProfile and showPeerList above, this ignores the profile and the tag.
     */
    public final void runAction(Object profile, String tag) {
    }
}

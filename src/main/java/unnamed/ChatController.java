/*
 * Acts as the chat module and packet handler for service 14. It requests the application icon once
 * until one arrives, and decodes incoming packets with PacketCodec. storeValue dispatches on
 * packet type: chat messages go to handleMessage, profile updates are merged into ContactManager
 * and may raise an online alert, and image replies set either a profile image or the icon. Setup
 * order lives in the constructor: contacts, hub and startup are initialised before registration.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ChatController implements Module, PacketHandler {

	public static ChatController instance;

	/**
	 * Null until an image reply arrives with no context; while it stays null, each requestData
	 * call asks for it again.
	 */
	public Image icon;

	private ChatController() {
		icon = null;

		ChatController.instance = this;
		ContactManager.init();
		Hub.reset();

		Startup.init();
		// Uses 14, the same number sendPacket passes as the service.
		MORANGE.instance.connection.handlers.register(14, this);
	}

	public final synchronized static ChatController getInstance() {
		if (instance == null) {
			new ChatController();
		}
		return instance;
	}

	public final void requestData() {
		Hub.getInstance().dispatchStart();

		if (icon == null) {
			// Request icon
			Vector v = new Vector();
			v.addElement(new Integer(0));
			v.addElement(new Short((short) 32));
			v.addElement(new Short((short) 0));
			// Sent with a null context; case 28 in storeValue treats a null context as the icon
			// reply.
			sendPacket((byte) 28, v, Dialogs.createRequestId(), 0, null);
		}

		// Type 104 carries no values and no request key.
		sendPacket((byte) 104, null, null, 0, null);
	}

	public final void onShow() { }

	public final void onHide() { }

	public final void onTitle(String title) { }

	public static void sendPacket(byte type, Vector values, String key,
			int channel, Object ctx) {
		MORANGE.instance.connection.send(key, 14, channel, new PacketCodec().build(type, values), ctx);
	}

	/**
	 * Ignores the service number; each call decodes into a fresh PacketCodec.
	 */
	public final Packet readValue(int service, InputStream in) throws IOException {
		return new PacketCodec().read(in);
	}

	/**
	 * Expects [peer id Integer, message type Byte, data byte[]]; an empty vector is ignored. Type
	 * 4 (typing) from an unknown peer or one without a session is dropped, so it never opens a
	 * chat.
	 */
	private void handleMessage(Vector values) {
		if (values.isEmpty()) {
			return;
		}
		int peerId = ((Integer) values.elementAt(0)).intValue();
		byte messageType = ((Byte) values.elementAt(1)).byteValue();
		byte[] messageData = (byte[]) values.elementAt(2);

		CommunityProfile participant = ContactManager.getInstance().getProfile(peerId);
		if (messageType == 4
				&& (participant == null || participant.getSession() == null)) {
			return;
		}

		// Type 3 carries a profile: it is marked with flag 1, then added or merged, and saved only
		// when the profile has no avatar.
		if (messageType == 3) {
			CommunityProfile tempProfile = new CommunityProfile(StringUtil.fromBytes(messageData));
			tempProfile.data.setFlag((byte) 1, (byte) 1);

			if (participant == null) {
				participant = tempProfile;
				ContactManager.getInstance().addProfile(participant);
			}
			else {
				participant.merge(tempProfile);
			}

			if (participant.getAvatar() == null) {
				ContactManager.getInstance().saveProfile(participant);
			}
			return;
		}

		ChatInterface ui;
		if (participant == null
				|| (ui = (ChatInterface) ServiceRegistry.lookup("ChatInterface")) == null) {
			return;
		}

		// Other types need a chat interface and a session, opening one if needed and giving it the
		// peer's avatar and the icon when present.
		if (participant.getSession() == null) {
			ContactManager.getInstance().openChat(participant, false, false);
			if (participant.getSession() != null) {
				if (participant.getAvatar() != null) {
					ui.showAvatar(participant.getSession(), participant.getAvatar());
				}
				if (icon != null) {
					ui.setIcon(participant.getSession(), icon);
				}
			}
		}

		if (participant.getSession() == null) {
			return;
		}

		switch (messageType) {
			case 0: {
				String text = StringUtil.fromBytes(messageData);
				ui.appendText(participant.getSession(), text);
				break;
			}
			case 2: {
				Image image = ImageLoader.createImageWithFallback(messageData, 0, messageData.length, null);
				ui.appendImage(participant.getSession(), image, messageData, true);
				break;
			}
			case 4: {
				// Typing and leave notices read only the first data byte; leaving requires it to
				// equal 1.
				if (messageData != null && messageData.length > 0) {
					ui.setTyping(participant.getSession(), messageData[0]);
				}
				break;
			}
			case 5: {
				if (messageData != null && messageData.length > 0 && messageData[0] == 1) {
					ui.onPeerLeft(participant.getSession());
				}
				break;
			}
		}
	}

	/**
	 * Packets refused by Dialogs.accept are ignored. Any exception, including a cast failure from
	 * an unexpected value layout, is logged with a "PF: " prefix.
	 */
	public final void storeValue(String key, Packet codec) {
		if (!Dialogs.accept(codec, AlertScreen.current)) {
			return;
		}

		try {
			Packet responseCodec = (PacketCodec) codec;
			Object responseObject = MORANGE.instance.connection.getContext(key);
			Vector responseValues = responseCodec.values;

			switch (responseCodec.type) {
				case 1: {
					handleMessage(responseValues);
					break;
				}
				case 9:
				case 35: {
					CommunityProfile tempProfile = (CommunityProfile) responseValues.firstElement();
					CommunityProfile newProfile = null;

					CommunityProfile existingProfile = null;
					if ((existingProfile = ContactManager.getInstance().getProfile(tempProfile.getId())) != null) {
						// Merge profiles
						existingProfile.merge(tempProfile);

						Session session = null;
						if ((session = existingProfile.getSession()) != null
								&& ServiceRegistry.lookup("ChatInterface") != null) {
							session.syncPeerName();
						}
						newProfile = existingProfile;
					}
					else {
						newProfile = tempProfile;
						ContactManager.getInstance().addProfile(newProfile);
					}

					// The online alert needs type 35, flag 1 set on the received profile, and a
					// non-empty name on the resulting profile.
					if (tempProfile.data.getFlag((byte) 1) == 0
							|| responseCodec.type != 35
							|| StringUtil.isEmpty(newProfile.getName())) {
						break;
					}

					MORANGE.instance.alert(200,
							MORANGE.alertVibration,
							MORANGE.alertLight,
							MORANGE.alertVolume,
							MORANGE.soundEnabled ? "/misc/fonline.amr" : null);
					// Passing true makes the alert transient: it is shown even when alerts are
					// muted but is not kept in the alert bar's list.
					AlertBar.getInstance().addAlert(new ProfileAlert(newProfile),
							Strings.get(AlertScreen.touchScreen ? "Click here to chat." : "Press # to chat."),
							true);
					break;
				}
				case 28: {
					// A profile context puts the image into slot 0 of that profile; a null context
					// makes it the icon; other contexts are ignored.
					if (responseObject instanceof CommunityProfile) {
						CommunityProfile existingProfile = (CommunityProfile) responseObject;
						existingProfile.data.setImage((byte) 0,
								ImageLoader.loadImage((byte[]) responseValues.elementAt(1)));
						ContactManager.getInstance().updateProfile(existingProfile);
					}
					else if (responseObject == null) {
						int profileId = ((Integer) responseValues.elementAt(0)).intValue();
						icon = ImageLoader.loadImage((byte[]) responseValues.elementAt(1));
						ContactManager.getInstance().setIcon(icon);
					}
					break;
				}
			}
		}
		catch (Exception e) {
			MORANGE.log("PF: " + e);
		}
	}
}

/*
 * The roster screen: a singleton list of Contact rows for the current Group, either one IM account
 * or one of the two pseudo-groups for chats. Rows sit under ContactGroup headers; a contact in
 * several groups gets one row per group, all sharing one Store. Menu commands send roster requests
 * through ChatClient.send as a numeric code plus a Vector that mostly starts with the account
 * Group, and pushed ChatPacket events update rows and open Sessions. Two session lists are kept:
 * messages (chats with unread text, newest last) and chatItems (open chats, in the order used to
 * switch between them).
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class ContactListScreen extends ListScreen implements CommandHandler, Listener, AlertListener
{
	/**
	 * Set by the constructor itself; read by Contact.getName for the nickname setting.
	 */
	public static ContactListScreen instance;
	/**
	 * The account or pseudo-group shown; null until selectGroup, and many commands dereference it.
	 */
	private Group currentGroup;

	/**
	 * Static status entries shared by every build of the My Status submenu; updateStatusSelection
	 * sets their icons.
	 */
	private static MenuCommand invisibleStatus = new MenuCommand(0, "Invisible", Command.SCREEN, 1, null);
	private static MenuCommand onlineStatus = new MenuCommand(0, "Online", Command.SCREEN, 2, null);
	private static MenuCommand awayStatus = new MenuCommand(0, "Away", Command.SCREEN, 3, null);
	private static MenuCommand busyStatus = new MenuCommand(0, "Busy", Command.SCREEN, 4, null);
	private Command accountsCommand;
	private Command profileCommand;
	private Command showNicknamesCommand;
	private Command showIdsCommand;
	private Command loginCommand;
	private Command logoutCommand;
	private MenuCommand myStatusCommand;
	private Command myProfileCommand;
	private Command separatorCommand;
	private MenuCommand moreCommand;
	private Command showOfflineCommand;
	private Command hideOfflineCommand;
	private Command blockCommand;
	private Command unblockCommand;
	/**
	 * Both pseudo-groups carry id -1 and are told apart from accounts and from each other by
	 * identity.
	 */
	public static final Group allChatsGroup = new Group(-1);
	public static final Group chatsGroup = new Group(-1);
	/**
	 * Sessions with unread messages, newest last, kept free of duplicates by addMessage.
	 */
	private Vector messages;
	/**
	 * Open chats in switching order; scrollToItem indexes it.
	 */
	public Vector chatItems;
	public boolean showNicknames;
	private Route route;
	/**
	 * These values match the Contact presence numbers 0 to 3 and go to the server as the status
	 * byte.
	 */
	private static final Byte invisibleCode = new Byte((byte)0);
	private static final Byte onlineCode = new Byte((byte)1);
	private static final Byte awayCode = new Byte((byte)2);
	private static final Byte busyCode = new Byte((byte)3);

	private ContactListScreen()
	{
		super(Strings.get("Chat"), -1);
		this.messages = new Vector();
		this.chatItems = new Vector();
		this.showNicknames = true;
		instance = this;
		this.history = new History();
		this.autoScroll = false;
		this.hasHeader = true;
		this.accountsCommand = new MenuCommand("Accounts", Command.SCREEN, 0);
		this.loginCommand = new MenuCommand("Login", Command.SCREEN, 1);
		// These priorities are counted from the home command so the entries sit just before it:
		// Profile at home minus 10, then My Status, My Profile, the separator, More one after the
		// separator, and Logout at home minus 1.
		this.profileCommand = new MenuCommand("Profile", Command.SCREEN, this.homeCommand.getPriority() - 10);
		this.myStatusCommand = new MenuCommand(0, "My Status", Command.SCREEN, this.homeCommand.getPriority() - 9, null);
		this.myProfileCommand = new MenuCommand("My Profile", Command.SCREEN, this.homeCommand.getPriority() - 8);
		this.separatorCommand = new MenuCommand("-", Command.SCREEN, this.homeCommand.getPriority() - 7);
		this.moreCommand = new MenuCommand(0, "More", Command.SCREEN, this.separatorCommand.getPriority() + 1, null);
		this.logoutCommand = new MenuCommand("Logout", Command.SCREEN, this.homeCommand.getPriority() - 1);
		this.addFriendCommand = new MenuCommand("Add friend", Command.SCREEN, 0);
		this.deleteCommand = new MenuCommand("Delete", Command.SCREEN, 10);
		this.showNicknamesCommand = new MenuCommand("Show nicknames", Command.SCREEN, 20);
		this.showIdsCommand = new MenuCommand("Show IDs", Command.SCREEN, 20);
		this.showOfflineCommand = new MenuCommand("Show offline contacts", Command.SCREEN, 30);
		this.hideOfflineCommand = new MenuCommand("Hide offline contacts", Command.SCREEN, 30);
		this.blockCommand = new MenuCommand("Block contact", Command.SCREEN, 40);
		this.unblockCommand = new MenuCommand("Unblock contact", Command.SCREEN, 40);
		Route.register("moim:ShowAllContacts", this);
	}

	/**
	 * The constructor stores itself into instance, so the new object need not be assigned here.
	 */
	public static synchronized ContactListScreen getInstance()
	{
		if (instance == null)
		{
			new ContactListScreen();
		}
		return instance;
	}

	public final Entry getItemAt(int index)
	{
		return null;
	}

	public final void updateHeader()
	{
		if (this.currentGroup != null)
		{
			setHeaderImage(this.currentGroup.getImage());
		}
	}

	/**
	 * All four icons are cleared first, then only the one matching the account's own presence gets
	 * the check mark; a presence outside 0 to 3 leaves none marked.
	 */
	private void updateStatusSelection()
	{
		ContactListScreen.invisibleStatus.icon = (ContactListScreen.onlineStatus.icon = (ContactListScreen.awayStatus.icon = (ContactListScreen.busyStatus.icon = null)));
		MenuCommand selected;
		switch (this.currentGroup.contact.getNumber((byte)1))
		{
		case 0: 
			selected = ContactListScreen.invisibleStatus;
			break;
		case 1: 
			selected = ContactListScreen.onlineStatus;
			break;
		case 2: 
			selected = ContactListScreen.awayStatus;
			break;
		case 3: 
			selected = ContactListScreen.busyStatus;
			break;
		default: 
			return;
		}
		selected.icon = Icons.get(Icons.SELECTED);
	}

	/**
	 * On the chats pseudo-group with a route, Accounts replaces Home. Add friend and Delete always
	 * move into the More submenu. A real account gets Login or Logout by its online state, and
	 * while online the offline toggle, My Status (mode 2) and My Profile (mode 1). Block or
	 * Unblock appears only for a visible row with no pending friend request and feature 512.
	 */
	public final void buildCommands(Vector commands)
	{
		if ((this.currentGroup == chatsGroup) && (this.route != null))
		{
			addCommand(commands, this.accountsCommand);
			commands.removeElement(this.homeCommand);
		}
		commands.removeElement(this.addFriendCommand);
		commands.removeElement(this.deleteCommand);

		addCommand(commands, this.moreCommand);
		this.moreCommand.clear();
		this.moreCommand.add(this.addFriendCommand);
		this.moreCommand.add(this.deleteCommand);
		Group group;
		if (((group = this.currentGroup) != null) && (this.currentGroup != allChatsGroup) && (group != chatsGroup))
		{
			// The offline toggle is offered only while the account is online, as Show when offline
			// rows are hidden and Hide when shown.
			if ((!group.offlineShown) && group.isOnline())
			{
				this.moreCommand.add(this.showOfflineCommand);
			}
			else if (group.isOnline())
			{
				this.moreCommand.add(this.hideOfflineCommand);
			}
			addCommand(commands, group.isOnline() ? this.logoutCommand : this.loginCommand);
			if (group.isOnline())
			{
				if (group.hasMode(2))
				{
					addCommand(commands, this.myStatusCommand);
					this.myStatusCommand.clear();
					this.myStatusCommand.add(onlineStatus);
					this.myStatusCommand.add(awayStatus);
					this.myStatusCommand.add(busyStatus);
					this.myStatusCommand.add(invisibleStatus);
					updateStatusSelection();
				}
				if (group.hasMode(1))
				{
					addCommand(commands, this.myProfileCommand);
				}
			}
		}
		if (getSelected() != null)
		{
			Contact c = (Contact)getSelected();
			if ((!c.isHidden()) && (c.getPending() == null) && (c.hasFeature(512)))
			{
				addCommand(commands, c.hasFlag((byte)1) ? this.unblockCommand : this.blockCommand);
			}
			addCommand(commands, this.profileCommand);
		}
		addCommand(commands, this.separatorCommand);
		// The toggle always names the view not in use: Show IDs while nicknames are shown.
		this.moreCommand.add(showNicknames ? this.showIdsCommand : this.showNicknamesCommand);
	}

	/**
	 * Returns whether the command was handled here; unhandled commands are left to the caller.
	 */
	public final boolean handleCommand(Command c)
	{
		boolean consumed = false;
		if (c == this.accountsCommand)
		{
			ChatClient.getInstance().showAccounts(null);
			ChatClient.getInstance().refresh();
			consumed = true;
		}
		else if (c == this.myProfileCommand)
		{
			if (this.currentGroup != null)
			{
				Contact contact = this.currentGroup.contact;
				WebInterface web;
				if ((web = (WebInterface)ServiceRegistry.lookup("WebInterface")) != null)
				{
					this.currentGroup.url = web.rewrite(this.currentGroup.url, "moim:MyProfile?accountId=" + StringUtil.toBytes(contact.getString((byte)0)) + "&accountType=" + StringUtil.toBytes(String.valueOf(contact.getNumber((byte)0))));
				}
			}
			consumed = true;
		}
		else if (c == this.logoutCommand)
		{
			// The answer comes back as a MenuCommand whose target is logoutCommand, handled in the
			// code 2 branch below.
			showConfirm(Strings.get("Confirm to logout?"), 12, this.logoutCommand);
			consumed = true;
		}
		else if ((c == this.addFriendCommand) || (c == this.deleteCommand))
		{
			// Handled here only when checkConnected returns false; when connected the command is
			// left unconsumed for the base list to act on.
			consumed = !checkConnected();
		}
		else if (c == this.loginCommand)
		{
			if (checkConnected())
			{
				ChatClient.getInstance().login(this.currentGroup);
			}
			consumed = true;
		}
		else if (c == this.showOfflineCommand)
		{
			// When not connected the command stays unconsumed and no confirmation is asked.
			if (checkConnected())
			{
				showConfirm(Strings.get("Confirm to get offline contacts?"), 12, this.showOfflineCommand);
				consumed = true;
			}
		}
		else if (c == this.hideOfflineCommand)
		{
			// Rows to drop are gathered under the lock first and removed afterwards, so the Vector
			// is not changed while it is walked; headers and rows with an open chat stay.
			this.currentGroup.offlineShown = false;
			Vector removed = new Vector();
			synchronized (this.entries)
			{
				for (int i = 0; i < this.entries.size(); i++)
				{
					Contact item = (Contact)this.entries.elementAt(i);
					if ((!(item instanceof ContactGroup)) && (!item.isOnline()) && (item.getSession() == null))
					{
						removed.addElement(item);
					}
				}
			}
			for (int index = 0; index < removed.size(); index++)
			{
				removeEntry((Contact)removed.elementAt(index), false);
			}
			consumed = true;
		}
		else if (c == this.profileCommand)
		{
			showContactInfo((Contact)getSelected());
			consumed = true;
		}
		else if (c == this.blockCommand)
		{
			sendBlockAction((Contact)getSelected(), (byte)1);
			consumed = true;
		}
		else if (c == this.unblockCommand)
		{
			sendBlockAction((Contact)getSelected(), (byte)2);
			consumed = true;
		}
		else if (c == this.showNicknamesCommand)
		{
			// Only the display changes; the list is rebuilt so each row redraws with getName.
			this.showNicknames = true;
			super.refreshList();
			refreshView();
			consumed = true;
		}
		else if (c == this.showIdsCommand)
		{
			this.showNicknames = false;
			super.refreshList();
			refreshView();
			consumed = true;
		}
		else if ((c instanceof MenuCommand))
		{
			MenuCommand menuCommand = (MenuCommand)c;
			if (menuCommand == invisibleStatus)
			{
				setStatus(invisibleCode);
			}
			else if (menuCommand == onlineStatus)
			{
				setStatus(onlineCode);
			}
			else if (menuCommand == awayStatus)
			{
				setStatus(awayCode);
			}
			else if (menuCommand == busyStatus)
			{
				setStatus(busyCode);
			}
			else if (menuCommand.code == 2)
			{
				if (menuCommand.target == this.logoutCommand)
				{
					disconnect();
					ChatClient.getInstance().logout(this.currentGroup);
				}
				else if (menuCommand.target == this.showOfflineCommand)
				{
					// Request 3 with the account asks the server for the offline contacts, which
					// arrive through onContactsSynced.
					this.currentGroup.offlineShown = true;
					Vector params = new Vector();
					params.addElement(this.currentGroup);
					ChatClient.getInstance().send((byte)3, params, null, 0, null);
				}
				else
				{
					return consumed;
				}
			}
			else
			{
				return consumed;
			}
			consumed = true;
		}
		return consumed;
	}

	/**
	 * Request 33 carries the contact's account, its id and the action, 1 to block or 2 to unblock;
	 * nothing is sent while a friend request is pending on the contact.
	 */
	private static void sendBlockAction(Contact contact, byte action)
	{
		if (contact.getPending() != null)
		{
			return;
		}
		Vector params = new Vector();
		params.addElement(contact.getGroup());
		params.addElement(contact.getString((byte)0));
		params.addElement(new Byte(action));
		ChatClient.getInstance().send((byte)33, params, null, 0, null);
	}

	/**
	 * Choosing the current presence sends nothing; otherwise request 23 goes out and the local
	 * presence changes at once, before any reply.
	 */
	private void setStatus(Byte status)
	{
		if (this.currentGroup.contact.getNumber((byte)1) == status.byteValue())
		{
			return;
		}
		Vector params = new Vector();
		params.addElement(this.currentGroup);
		params.addElement(status);
		ChatClient.getInstance().send((byte)23, params, null, 0, null);
		this.currentGroup.contact.setNumber((byte)1, status.byteValue());
	}

	/**
	 * Shows nickname, id and, when set, the personal message in one message box on the current
	 * screen; a null contact shows nothing.
	 */
	public static void showContactInfo(Contact c)
	{
		if (c == null)
		{
			return;
		}
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(Strings.get("Name")).append(": ").append(c.getString((byte)1)).append("\n");
		buffer.append(Strings.get("ID")).append(": ").append(c.getString((byte)0)).append("\n");
		String message;
		if (!StringUtil.isEmpty(message = c.getString((byte)2)))
		{
			buffer.append(Strings.get("Personal Message")).append(": ").append(message).append("\n");
		}
		Screens.current.showMessage(buffer.toString(), 1);
	}

	/**
	 * An open chat with the contact is told the peer left. With sendNotification, request 13 sends
	 * the current group and the contact id, and only when both are present.
	 */
	public final void removeEntry(Entry entry, boolean sendNotification)
	{
		removeEntry(entry);
		Contact contact;
		Session session;
		if ((session = (contact = (Contact)entry).getSession()) != null)
		{
			markPeerLeft(session);
		}
		if (sendNotification)
		{
			if ((this.currentGroup != null) && (!StringUtil.isEmpty(contact.getString((byte)0))))
			{
				Vector params = new Vector();
				params.addElement(this.currentGroup);
				params.addElement(contact.getString((byte)0));
				ChatClient.getInstance().send((byte)13, params, null, 0, null);
			}
		}
	}
	
	/**
	 * Removing and re-adding the row puts it back in its proper place; repaint stays off between
	 * the two steps. Rows not in the list are left alone.
	 */
	public final void refreshContact(Contact contact)
	{
		if ((contact != null) && (this.entries.contains(contact)))
		{
			setRepaintEnabled(false);
			removeEntry(contact);
			addItem(contact);
			setRepaintEnabled(true);
		}
	}

	/**
	 * A pending friend request opens a four-way choice instead of a chat. Accept clears the
	 * request flag and sends request 29; Ignore only drops the row locally; Reject drops it and
	 * sends request 30; Cancel does nothing.
	 */
	public final void openItem(Entry entry)
	{	
		if (!(entry instanceof Contact))
		{
			return;
		}
		final Contact requester;
		if ((requester = (Contact)entry).hasFlag((byte)0))
		{
			final MenuCommand accept = new MenuCommand(0, "Accept", Command.SCREEN, 0, null);
			final MenuCommand ignore = new MenuCommand(0, "Ignore", Command.SCREEN, 1, null);
			final MenuCommand reject = new MenuCommand(0, "Reject", Command.SCREEN, 2, null);
			final MenuCommand cancel = new MenuCommand(0, "Cancel", Command.SCREEN, 3, null);
			Vector choices = new Vector();
			choices.addElement(accept);
			choices.addElement(ignore);
			choices.addElement(reject);
			choices.addElement(cancel);
			CommandListener listener = new CommandListener()
			{
				public final void commandAction(Command c, Displayable d)
				{
					if (c == accept)
					{
						requester.setFlag((byte)0, false);
						Vector params = new Vector();
						params.addElement(requester.getGroup());
						params.addElement(requester.getString((byte)0));
						ChatClient.getInstance().send((byte)29, params, null, 0, null);
					}
					else if (c == ignore)
					{
						ContactListScreen.this.removeEntry(requester, false);
					}
					else if (c == reject)
					{
						ContactListScreen.this.removeEntry(requester, false);
						Vector params = new Vector();
						params.addElement(requester.getGroup());
						params.addElement(requester.getString((byte)0));
						ChatClient.getInstance().send((byte)30, params, null, 0, null);
					}
				}
			};
			showChoice(StringUtil.replace(Strings.get("Friend request from %NAME%"), "%NAME%", requester.getString((byte)0)), listener, choices, 0);
			return;
		}
		else
		{
			// A new Session is opened, shown, given the contact's presence and the row refreshed
			// so its icon comes from the session; an existing chat is just shown.
			Session session;
			if ((session = requester.getSession()) == null)
			{
				(session = new Session(requester)).onOpen();
				session.show();
				session.updatePresence(requester.isOnline());
				refreshContact(requester);
			}
			else
			{
				session.show();
			}
		}
	}

	/**
	 * The typed id, up to 500 characters, comes back through sendText, which adds it to the
	 * current account.
	 */
	public final void showNewContactDialog()
	{
		new TextBox(Strings.get("New Contact"), "", 500, TextField.EMAILADDR | TextField.NON_PREDICTIVE).setReceiver(this);
	}

	/**
	 * Wraps the index around the open chats: with three chats, -1 becomes 2 and 3 becomes 0. Acts
	 * only while the given chat is the current screen and switches only when the target chat
	 * differs.
	 */
	public final void scrollToItem(int index, ChatScreen target, int dir)
	{
		if (((Screens.current instanceof ChatScreen)) && (Screens.current == target))
		{
			if (index < 0)
			{
				index = this.chatItems.size() - 1;
			}
			if (index >= this.chatItems.size())
			{
				index = 0;
			}
			ChatScreen screen;
			if ((screen = ((Session)this.chatItems.elementAt(index)).chat) != target)
			{
				target.switchTo(screen, dir);
			}
		}
	}

	/**
	 * Does nothing for a missing account, an account without its own contact, or an empty id. A
	 * duplicate only shows a message; otherwise the row is added locally before request 12 asks
	 * the server to add it.
	 */
	private void addContact(Group group, String id)
	{
		if ((group == null) || (group.contact == null) || (StringUtil.isEmpty(id)))
		{
			return;
		}
		Contact c;
		(c = new Contact()).setGroup(group);
		c.setString((byte)0, id);
		if (find(c) != null)
		{
			showMessage(Strings.get("This friend is already in your list."), 1);
			return;
		}
		addItem(c);
		refreshAll();
		Vector params = new Vector();
		params.addElement(group);
		params.addElement(id);
		ChatClient.getInstance().send((byte)12, params, null, 0, null);
	}

	public final void sendText(String text, Object source)
	{
		if (StringUtil.isEmpty(text))
		{
			return;
		}
		addContact(this.currentGroup, text);
	}

	/**
	 * An offline account loses its rows; on the chats pseudo-group the mode is also cleared after
	 * the base disconnect.
	 */
	public final void disconnect()
	{
		if ((this.currentGroup != null) && (!this.currentGroup.isOnline()))
		{
			removeGroupContacts(this.currentGroup);
		}
		if (this.currentGroup == chatsGroup)
		{
			super.disconnect();
			this.mode = false;
		}
		else
		{
			super.disconnect();
		}
	}

	public final String getTitle()
	{
		if (this.currentGroup == null)
		{
			return super.getTitle();
		}
		return this.currentGroup.getName();
	}

	/**
	 * The peer name is synced before leaving so the chat keeps the latest name.
	 */
	private static void markPeerLeft(Session session)
	{
		session.syncPeerName();
		session.leave();
	}

	/**
	 * After a removal the index steps back, because the next row has moved into the same slot;
	 * without it every second matching row would be skipped. The lock is held only while one
	 * element is read.
	 */
	public final void removeGroupContacts(Group group)
	{
		setRepaintEnabled(false);
		int index = -1;
		do
		{
			Contact contact;
			synchronized (this.entries)
			{
				index++;
				if (index >= this.entries.size())
				{
					break;
				}
				contact = (Contact)this.entries.elementAt(index);
			}
			if (contact.getGroup() == group)
			{
				removeEntry(contact, false);
				index--;
			}
		}
		while (true);
		setRepaintEnabled(true);
	}

	/**
	 * Rows stay listed; their presence becomes 0 and any open chat is told the peer is offline.
	 */
	public final void markGroupOffline(Group group)
	{
		setRepaintEnabled(false);
		int index = -1;
		do
		{
			Contact contact;
			synchronized (this.entries)
			{
				index++;
				if (index >= this.entries.size())
				{
					break;
				}
				contact = (Contact)this.entries.elementAt(index);
			}
			if (contact.getGroup() == group)
			{
				contact.setNumber((byte)1, (byte)0);
				Session session;
				if ((session = contact.getSession()) != null)
				{
					session.updatePresence(false);
				}
			}
		}
		while (true);
		setRepaintEnabled(true);
	}

	/**
	 * Switching to another group resets the selection to the first row; reselecting the same group
	 * keeps it.
	 */
	public final void selectGroup(Group group, byte status)
	{
		if (group != this.currentGroup)
		{
			this.selectedIndex = 0;
		}
		setCurrentGroup(group);
		setViewMode(status);
	}

	/**
	 * The pseudo-groups get fixed titles and no icon; an account shows its id and image. The group
	 * is recorded in history before the rows are rebuilt.
	 */
	private void setCurrentGroup(Group group)
	{
		String title;
		Image icon;
		this.currentGroup = group;
		if (group == allChatsGroup)
		{
			title = Strings.get("All Chats");
			icon = null;
		}
		else if (group == chatsGroup)
		{
			title = Strings.get("Chats");
			icon = null;
		}
		else
		{
			title = group.contact.getString((byte)0);
			icon = group.getImage();
		}
		setTitle(title, icon);
		this.history.record(group);
		refreshItems();
	}

	/**
	 * Values are the sender, the receiving account's own contact and the text; a message for an
	 * unknown account is dropped. An unknown sender is added as a row, and a chat session is made
	 * for it if none is open.
	 */
	public final void onMessageReceived(ChatPacket event)
	{
		Vector params;
		Contact sender = (Contact)(params = event.values).elementAt(0);
		Contact own = (Contact)params.elementAt(1);
		String text = (String)params.elementAt(2);
		Group group;
		if ((group = (Group)ChatClient.getInstance().find(new Group(own))) == null)
		{
			return;
		}
		sender.setGroup(group);
		Contact c;
		if ((c = (Contact)find(sender)) == null)
		{
			c = sender;
			addItem(c);
		}
		Session session;
		if ((session = c.getSession()) == null)
		{
			session = new Session(c);
			refreshContact(c);
		}
		session.onPeerMessage(text);
		refreshAll();
	}

	/**
	 * Values are the account, a status byte and then contacts; the byte reaches only chats already
	 * open with listed contacts.
	 */
	public final void onStatusChanged(ChatPacket event)
	{
		Vector params = event.values;
		Group group;
		if ((group = (Group)ChatClient.getInstance().find((Group)params.elementAt(0))) == null)
		{
			return;
		}
		byte status = ((Byte)params.elementAt(1)).byteValue();
		for (int j = 2; j < params.size(); j++)
		{
			Contact contact = (Contact)params.elementAt(j);
			contact.setGroup(group);
			Contact existing;
			Session session;
			if (((existing = (Contact)find(contact)) != null) && ((session = existing.getSession()) != null))
			{
				session.setTyping(status);
			}
		}
	}

	/**
	 * Values are the account and then contacts; only listed contacts with an open chat are told of
	 * the ping.
	 */
	public final void onPingReceived(ChatPacket event)
	{
		Vector params = event.values;
		Group group;
		if ((group = (Group)ChatClient.getInstance().find((Group)params.elementAt(0))) == null)
		{
			return;
		}
		for (int j = 1; j < params.size(); j++)
		{
			Contact contact = (Contact)params.elementAt(j);
			contact.setGroup(group);
			Contact existing;
			Session session;
			if (((existing = (Contact)find(contact)) != null) && ((session = existing.getSession()) != null))
			{
				session.onPinged();
			}
		}
	}

	/**
	 * Values are the account and then header records: unknown names are registered, known ones
	 * merged. The list redraws only when that account is shown.
	 */
	public final void onGroupsChanged(ChatPacket event)
	{
		Vector params = event.values;
		Group group;
		if ((group = (Group)ChatClient.getInstance().find((Group)params.elementAt(0))) == null)
		{
			return;
		}
		for (int j = 1; j < params.size(); j++)
		{
			ContactGroup contactGroup = (ContactGroup)params.elementAt(j);
			contactGroup.setGroup(group);
			ContactGroup existing;
			if ((existing = ContactGroup.find(contactGroup.name, group)) == null)
			{
				ContactGroup.register(contactGroup);
			}
			else
			{
				existing.merge(contactGroup);
			}
		}
		if (this.currentGroup == group)
		{
			refreshList();
			refreshView();
		}
	}

	/**
	 * The first value is the account's own contact and the rest are roster records. The own record
	 * merges into the account; a new record is added only if online or offline rows are shown. A
	 * known row is merged, its chat told when presence changes, re-sorted, and dropped when
	 * offline, without a chat and offline rows hidden.
	 */
	public final void onContactsSynced(ChatPacket event)
	{
		Vector params = event.values;
		if (params.size() > 0)
		{
			Contact contact = (Contact)params.elementAt(0);
			Group group;
			if ((group = (Group)ChatClient.getInstance().find(new Group(contact))) != null)
			{
				setRepaintEnabled(false);
				this.savedState = super.snapshot();
				for (int index = 1; index < params.size(); index++)
				{
					Contact newContact;
					if ((newContact = (Contact)params.elementAt(index)).matches(group.contact))
					{
						group.contact.merge(newContact);
					}
					else
					{
						newContact.setGroup(group);
						Contact existing;
						if ((existing = (Contact)find(newContact)) == null)
						{
							if ((group.offlineShown) || (newContact.isOnline()))
							{
								addItem(newContact);
							}
						}
						else
						{
							Session session;
							// The presence before merging, so the chat is told only on an actual
							// change.
							boolean wasAdded = existing.isOnline();
							existing.merge(newContact);
							if (((session = existing.getSession()) != null) && (wasAdded != newContact.isOnline()))
							{
								session.updatePresence(newContact.isOnline());
							}
							if (session != null)
							{
								session.syncPeerName();
							}
							refreshContact(existing);
							if ((!group.offlineShown) && (!existing.isOnline()) && (session == null))
							{
								removeEntry(existing, false);
							}
						}
					}
				}
				setRepaintEnabled(true);
			}
		}
	}

	/**
	 * Values are the destination account and the moved contact; the row is added only if not
	 * already listed.
	 */
	public final void onContactMoved(ChatPacket event)
	{
		Vector params;
		if ((params = event.values).size() <= 0)
		{
			return;
		}
		Group destination = (Group)params.elementAt(0);
		Group group;
		if ((group = (Group)ChatClient.getInstance().find(destination)) != null)
		{
			setRepaintEnabled(false);
			this.savedState = super.snapshot();
			Contact contact;
			(contact = (Contact)params.elementAt(1)).setGroup(group);
			if (find(contact) == null)
			{
				addItem(contact);
			}
			setRepaintEnabled(true);
		}
	}

	/**
	 * After the account come contact and image pairs, so the loop steps by two. The account's own
	 * picture updates the account and refreshes its open chats, with a relayout when connected;
	 * any other picture goes to the listed row, whose shared Store serves all its rows.
	 */
	public final void onImagesChanged(ChatPacket event)
	{
		Vector params;
		if ((params = event.values).isEmpty())
		{
			return;
		}
		Group destinationGroup;
		if ((destinationGroup = (Group)ChatClient.getInstance().find((Group)params.elementAt(0))) == null)
		{
			return;
		}
		setRepaintEnabled(false);
		this.savedState = super.snapshot();
		for (int index = 1; index < params.size(); index += 2)
		{
			Contact contact = (Contact)params.elementAt(index);
			Image image = (Image)params.elementAt(index + 1);
			if (contact.matches(destinationGroup.contact))
			{
				destinationGroup.contact.setPicture(image);
				synchronized (this.chatItems)
				{
					for (int j = 0; j < this.chatItems.size(); j++)
					{
						Session session;
						if ((session = (Session)this.chatItems.elementAt(j)).contact.getGroup() == destinationGroup)
						{
							session.refresh();
						}
					}
				}
				if (ChatClient.getInstance().isConnected())
				{
					ItemForm.invalidateLayout();
					refreshView();
				}
			}
			else
			{
				contact.setGroup(destinationGroup);
				Contact existing;
				if ((existing = (Contact)find(contact)) != null)
				{
					existing.setPicture(image);
				}
			}
		}
		setRepaintEnabled(true);
	}

	/**
	 * Opens the newest unread chat, and only while no chat screen is current.
	 */
	public final void showPendingMessage()
	{
		if (hasPendingMessages())
		{
			openItem(((Session)this.messages.elementAt(this.messages.size() - 1)).contact);
		}
	}

	/**
	 * The newest unread chat's last line, or a fixed text when none is pending or reading it
	 * fails.
	 */
	public final String getNotificationText()
	{
		if (hasPendingMessages())
		{
			try
			{
				return ((Session)this.messages.elementAt(this.messages.size() - 1)).lastLine;
			}
			catch (Exception ex)
			{
			}
		}
		return Strings.get("You have a new chat message.");
	}

	public final Image getIcon()
	{
		return ImageStore.get(ImageStore.DEFAULT);
	}

	/**
	 * Unread chats count as pending only while no chat screen is current.
	 */
	private synchronized boolean hasPendingMessages()
	{
		if ((!this.messages.isEmpty()) && (!(Screens.current instanceof ChatScreen)))
		{
			return true;
		}
		return false;
	}

	/**
	 * A message is queued only when the client is disconnected or neither this list nor a chat
	 * screen is showing. Removing before adding moves a repeated session to the end, so the newest
	 * stays last without duplicates. With a route and this list hidden, flag 1 is set.
	 */
	public final synchronized void addMessage(Session session)
	{	
		if (((MORANGE.client != null) && (!MORANGE.client.isConnected())) || ((!isShowing()) && (!(Screens.current instanceof ChatScreen))))
		{
			this.messages.removeElement(session);
			this.messages.addElement(session);
			Screens.refresh();
			Notifier.getInstance().notifyChat(session);
			refreshList();
			refreshView();
			if ((!isShowing()) && (this.route != null))
			{
				this.flags |= 1;
				refreshView();
			}
			if (MORANGE.client != null)
			{
				this.messages.size();
			}
		}
	}

	/**
	 * Shows the newest unread chat; false when there is none.
	 */
	public final synchronized boolean openLastMessage()
	{
		if (this.messages.isEmpty())
		{
			return false;
		}
		((Session)this.messages.lastElement()).show();
		return true;
	}

	/**
	 * Clears the notifier; the alert-bar entry goes only when no unread chat is left.
	 */
	public final synchronized void removeMessage(Session session)
	{
		this.messages.removeElement(session);
		Notifier.getInstance().clear();
		refreshList();
		if (this.messages.isEmpty())
		{
			AlertBar.getInstance().removeAlert(this);
		}
		if (MORANGE.client != null)
		{
			this.messages.size();
		}
	}

	public final void clearMessages()
	{
		this.messages.removeAllElements();
		AlertBar.getInstance().removeAlert(this);
		if (MORANGE.client != null)
		{
			this.messages.size();
		}
	}

	/**
	 * Appending fixes the chat's place in the left and right order.
	 */
	public final synchronized void addChatItem(Session session)
	{
		this.chatItems.addElement(session);
		if ((Screens.current instanceof ChatScreen))
		{
			Screens.refresh();
		}
		refreshList();
	}

	public final synchronized void removeChatItem(Session session)
	{
		this.chatItems.removeElement(session);
		if ((Screens.current instanceof ChatScreen))
		{
			Screens.refresh();
		}
		refreshList();
	}

	public final int indexOfChatItem(Session session)
	{
		return this.chatItems.indexOf(session);
	}

	public final int getChatItemCount()
	{
		return this.chatItems.size();
	}

	/** Left and right move between the open chats when there are several. */
	public final boolean canMove()
	{
		return this.chatItems.size() > 1;
	}

	public final boolean isSelectable()
	{
		return true;
	}

	/**
	 * Only the first route is kept; later calls change nothing.
	 */
	public final void attachRoute(Route route)
	{
		if (this.route == null)
		{
			this.route = route;
			this.displayable = route.screen;
		}
	}

	/**
	 * With a route the screen uses the route's displayable, takes its mode from the owner screen
	 * and shows the chats pseudo-group.
	 */
	public final void onResume()
	{
		super.onResume();
		Route route;
		if ((route = this.route) != null)
		{
			this.displayable = route.screen;
			setListener(this);
			this.mode = ((OwnerScreen)route.screen.owner).mode;
			setCurrentGroup(chatsGroup);
		}
	}

	public final boolean supportsChats()
	{
		return true;
	}

	/**
	 * Places the contact right after its header. At the end of the list or before another header
	 * it goes straight in; otherwise the run of rows from the header's next slot to the last
	 * before the next header is passed to Dialogs.moveItem. With entries G1, a, b, G2, c and
	 * header G1, that run is slots 1 to 2.
	 */
	private void insertContact(Contact contact, ContactGroup group)
	{
		int index;
		if ((index = this.entries.indexOf(group) + 1) >= this.entries.size())
		{
			this.entries.addElement(contact);
			super.register(contact);
			return;
		}
		if ((this.entries.elementAt(index) instanceof ContactGroup))
		{
			this.entries.insertElementAt(contact, index);
			super.register(contact);
			return;
		}
		// last index of this group's contacts before the next group header
		int last = index;
		for (int i = index; (i < this.entries.size()) && (!(this.entries.elementAt(i) instanceof ContactGroup)); i++)
		{
			last = i;
		}
		Dialogs.moveItem(this.entries, contact, this.iconMap, index, last);
		super.register(contact);
	}

	/**
	 * Headers stay in name order: the new header goes before the first one that compares zero or
	 * more, else at the end. With headers A and C, B goes before C.
	 */
	private void insertGroup(ContactGroup group)
	{
		for (int i = 0; i < this.entries.size(); i++)
		{
			Object o;
			if (((o = this.entries.elementAt(i)) instanceof ContactGroup) && (((ContactGroup)o).compare(group) >= 0))
			{
				this.entries.insertElementAt(group, i);
				super.register(group);
				return;
			}
		}
		this.entries.addElement(group);
		super.register(group);
	}

	/**
	 * A contact without group names gets one row with no header. Otherwise it gets one row per
	 * group name, each under its account's header, which is made and registered when missing and
	 * inserted when not listed.
	 */
	public final void addItem(Entry item)
	{
		Contact contact;
		if ((item instanceof Contact))
		{
			synchronized (this.entries)
			{
				Store store = (contact = (Contact)item).store;
				Vector groupNames;
				if ((groupNames = contact.getGroupNames()) == null)
				{
					insertContact(contact, null);
				}
				else
				{
					synchronized (groupNames)
					{
						for (int index = 0; index < groupNames.size(); index++)
						{
							if (index > 0)
							{
								// Later rows share the first row's Store, so account, presence,
								// chat and picture stay the same in every row.
								contact = new Contact(store);
							}
							ContactGroup group;
							if ((group = ContactGroup.find((String)groupNames.elementAt(index), contact.getGroup())) == null)
							{
								ContactGroup.register(group = new ContactGroup(contact.getGroup(), (String)groupNames.elementAt(index), null));
							}
							if (!this.entries.contains(group))
							{
								insertGroup(group);
							}
							insertContact(contact, group);
						}
					}
				}
			}
		}
		else if ((item instanceof ContactGroup))
		{
			// A bare header is placed in name order without any rows.
			insertGroup((ContactGroup)item);
		}
	}
}

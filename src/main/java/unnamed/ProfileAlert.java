package unnamed;

import javax.microedition.lcdui.Image;

/** An alert-bar row for a community profile (a friend came online): choosing it opens the chat. */
public final class ProfileAlert implements AlertItem {
    private final CommunityProfile profile;

    public ProfileAlert(CommunityProfile profile) {
        this.profile = profile;
    }

    public final void dismiss() {
        ContactManager.getInstance().openChat(this.profile, true, false);
    }

    public final String getText() {
        return this.profile.getDisplayName();
    }

    public final Image getImage() {
        return this.profile.getAvatar();
    }
}

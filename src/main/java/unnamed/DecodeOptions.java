package unnamed;

// Stand-in for the image decoder's options: no caller sets any option, so it has no members.
public final class DecodeOptions {
}

package unnamed;

/** The image quality asked of the server with each page request (request field 0x51): Low, Medium, High. */
public final class QualitySetting {
    public static byte[] codes = { 1, 2, 3 };
    public static int selected = 1;
}

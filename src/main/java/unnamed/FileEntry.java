/*
 * Describes one file or directory in a file: URL listing. The folder is kept as a file URL and the
 * entry name is appended to it for the full path. Names ending in a slash, and .., count as
 * directories. compareTo sorts directories before files and then by name, while equals and
 * hashCode both rest on path and name.
 */
package unnamed;

public final class FileEntry implements Item {
    public String path;
    public String name;
    public byte[] data;
    public int size;

    public long modified;

    public FileEntry(String localPath, String fileName, byte[] fileData, int fileSize, long modifiedTime) {
        this.path = normalizePath(localPath);
        this.name = StringUtil.trimSlashes(fileName);
        this.data = fileData;
        this.size = fileSize;
        this.modified = modifiedTime;
    }

    public static String normalizePath(String localPath) {
        if (StringUtil.isEmpty(localPath)) {
            return "file:///";
        } else if (StringUtil.startsWith(localPath, "file:///")) {
            return localPath;
        } else if (localPath.charAt(0) != '/') {
            return new StringBuffer().append("file:///").append(localPath).toString();
        } else {
            return new StringBuffer().append("file://").append(localPath).toString();
        }
    }

    public final String getFullPath() {
        return new StringBuffer().append(path).append(name).toString();
    }

    public final boolean isRoot() {
        if (StringUtil.isEmpty(name) && StringUtil.equals(path, "file:///", true)) {
            return true;
        }
        return false;
    }

    /**
     * The argument must be a FileEntry, or a ClassCastException follows.
     */
    public final int compareTo(Item other) {
        FileEntry otherFile = (FileEntry) other;

        if (isDirectoryPath(name) != isDirectoryPath(otherFile.name)) {
            if (isDirectoryPath(name)) {
                return -1;
            }
            return 1;
        }

        return StringUtil.compare(name, otherFile.name);
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof FileEntry)) {
            return false;
        }

        FileEntry other = (FileEntry) obj;
        if (StringUtil.compare(name, other.name) == 0 && StringUtil.compare(path, other.path) == 0) {
            return true;
        }

        return false;
    }

    public final int hashCode() {
        return getFullPath().hashCode();
    }

    private static boolean isDirectoryPath(String fileName) {
        if ((!StringUtil.isEmpty(fileName)) && (fileName.endsWith("/") || fileName.equals(".."))) {
            return true;
        }
        return false;
    }

    public final boolean isDirectory() {
        return isDirectoryPath(name);
    }
}

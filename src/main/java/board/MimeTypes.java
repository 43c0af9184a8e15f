package board;

public class MimeTypes {
    /** The first part of the backup files' MIME type, application/db. */
    public static String getTypePrefix() {
        return "application";
    }
}

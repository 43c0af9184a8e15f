package app.board;

/**
 * Told by a web controller when its content could not be shown.
 */
public interface ContentListener {
    /** No post came back for the requested id. */
    void onLoadFailed();
}

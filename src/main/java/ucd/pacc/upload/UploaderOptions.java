/*
 * Holds upload settings in mutable fields that are set one at a time. Only the comment has a
 * getter, so the login and URL can be stored through this class but not read back from it.
 */
package ucd.pacc.upload;

import static java.util.Objects.requireNonNull;

import java.util.Optional;

/**
 * Settings of an upload: the comment put on the process graph, and the server's URL and login.
 * The Uploader reads only the comment.
 */
public class UploaderOptions extends TranslatorOptions {
    /**
     * Starts empty rather than null, and setComment rejects null, so getComment never returns
     * null.
     */
    private Optional<String> comment = Optional.empty();
    private String username;
    private String password;
    private String url;

    public Optional<String> getComment() {
        return comment;
    }

    public void setComment(Optional<String> comment) {
        this.comment = requireNonNull(comment);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

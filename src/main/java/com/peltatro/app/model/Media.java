/*
 * Entry in a media list: each constructor sets the type and can attach either a content Uri or a
 * button callback, and flags track upload progress.
 */
package com.peltatro.app.model;

import android.net.Uri;

public class Media {
    /**
     * Every constructor overwrites this default.
     */
    public String type = "image";
    public Uri source;
    /**
     * Both upload flags start false.
     */
    public boolean uploaded = false;
    public boolean uploading = false;
    public String serverFilename;
    /**
     * Set only by the third constructor, so an entry can carry a click callback instead of a
     * source Uri.
     */
    public ButtonListener buttonListener;

    public interface ButtonListener {
        void onClick();
    }

    public Media(String type) {
        this.type = type;
    }

    public Media(String type, Uri source) {
        this.type = type;
        this.source = source;
    }

    public Media(String type, ButtonListener buttonListener) {
        this.type = type;
        this.buttonListener = buttonListener;
    }
}

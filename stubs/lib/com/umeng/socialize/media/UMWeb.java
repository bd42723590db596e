// Stand-in for the Umeng share SDK's web-page media (UMWeb): a link with a title, a thumbnail and a
// description.
package com.umeng.socialize.media;

public class UMWeb {
    final String url;
    String title;
    String description;
    UMImage thumb;

    public UMWeb(String url) {
        this.url = url;
    }

    /** Sets the title. */
    public void setTitle(String title) {
        this.title = title;
    }

    /** Sets the thumbnail. */
    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    /** Sets the description. */
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "url=" + url + ", title=" + title + ", description=" + description + ", thumb=" + thumb;
    }
}

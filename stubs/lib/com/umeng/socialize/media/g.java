// Stand-in for the Umeng share SDK's web-page media (UMWeb), under the name the app uses: a link
// with a title, a thumbnail and a description.
package com.umeng.socialize.media;

public class g {
    final String url;
    String title;
    String description;
    d thumb;

    public g(String url) {
        this.url = url;
    }

    /** Sets the title. */
    public void b(String title) {
        this.title = title;
    }

    /** Sets the thumbnail. */
    public void a(d thumb) {
        this.thumb = thumb;
    }

    /** Sets the description. */
    public void a(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "url=" + url + ", title=" + title + ", description=" + description + ", thumb=" + thumb;
    }
}

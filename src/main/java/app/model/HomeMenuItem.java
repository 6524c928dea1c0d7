/*
 * Immutable tile data: an id, the drawable resource that HomeGridAdapter passes to
 * setImageResource, and the title it shows.
 */
package app.model;

/** One tile of the home screen's grids. */
public class HomeMenuItem {
    private int id;
    private int iconRes;
    private String title;

    public HomeMenuItem(int id, int iconRes, String title) {
        this.id = id;
        this.iconRes = iconRes;
        this.title = title;
    }

    public int getId() { return id; }

    public int getIconRes() { return iconRes; }

    public String getTitle() { return title; }
}

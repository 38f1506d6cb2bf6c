package app.book;

/**
 * One row of the teacher's info list: an icon, a title and its content.
 */
public class InfoItem {

    private int iconRes;
    private String title;
    private String content;

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public int getImageResId() {
        return iconRes;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}

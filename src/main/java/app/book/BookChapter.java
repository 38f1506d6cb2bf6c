/*
 * Holds one chapter's name, starting page number and id, set once by the constructor and exposed
 * only through getters.
 */
package app.book;

public class BookChapter {
    private String name;
    private int pageNo;
    private int id;

    public BookChapter(String name, int pageNo, int id) {
        this.name = name;
        this.pageNo = pageNo;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getId() {
        return id;
    }
}

/*
 * Mutable record of one book: id, title, author, ISBN, publisher, an image address, a description
 * and a Bitmap. Every field starts unset and is filled through setters. BookParser.parseBookInfo
 * sets all of them except the bitmap, which is attached separately with setBitmap and later looked
 * up by id in BookManager.findBitmap.
 */
package app.book;

import android.graphics.Bitmap;

/**
 * 该类用于数据层，保存书的信息
 */

public class BookInfo {

    /**
     * 书的id
     */
    int bookId;
    /**
     * 书的名字
     */
    String name;
    /**
     * 书的作者
     */
    String author;
    /**
     * 国际标准书号
     */
    String isbn;
    /**
     * 出版社
     */
    String publish;
    /**
     * 图片的下载网址
     */
    String image;
    /**
     * 书的图片
     */
    Bitmap bitmap;
    /**
     * 书的描述
     */
    String description;

    public String getAuthor()
    {
        return author;
    }

    public String getIsbn()
    {
        return isbn;
    }

    public String getPublish()
    {
        return publish;
    }


    public void setBookId(int bookId)
    {
        this.bookId = bookId;
    }


    /**
     * BookManager.findBitmap compares this value with the requested id, so among entries sharing
     * an id it returns the bitmap of the first one that has a bitmap.
     */
    public int getBookId()
    {
        return bookId;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getDescription()
    {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public void setPublish(String publish) {
        this.publish = publish;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Leaves out the bitmap, so the result carries only the id and the text fields.
        return "BookInfor=== book_id:" + bookId +
                ", name:" + name +
                ", author:" + author +
                ", ISBN:" + isbn +
                ", publish:" + publish +
                ", image:" + image +
                ", description:" + description;
    }
}

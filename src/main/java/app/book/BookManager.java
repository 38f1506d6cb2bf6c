package app.book;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Process-wide state shared through INSTANCE. Only versionInfo and bookshelf are guarded, by
 * locking INSTANCE itself. The other fields are read and written without a lock.
 */
public class BookManager {

    public static int pendingEnterAnim;
    public static int pendingExitAnim;
    /**
     * BookManager的对象
     */
    public static BookManager INSTANCE = new BookManager();

    private AppVersionInfo versionInfo;

    private StudentInfo studentInfo;

    private int uid;

    /**
     * bookshelf页面中被封装成Map的书籍信息
     */
    private List<Map<String, Object>> bookshelf;

    /**
     * 与服务器连接的超时时长
     */
    private int connectTimeout = 5000;

    /**
     * 从服务器读取数据的超时时长
     */
    private int readTimeout = 5000;

    private String bookUrl;

    private String bookPath;

    /**
     * 当前页码
     */
    private int currentPage;

    private String accessToken;

    private List<BookInfo> bookInfos = new ArrayList<>();


    public static void setPendingTransition(int enterAnim, int exitAnim)
    {
        pendingEnterAnim = enterAnim;
        pendingExitAnim = exitAnim;
    }



    public static void clearPendingTransition()
    {
        pendingEnterAnim = 0;
        pendingExitAnim = 0;
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public StudentInfo getStudentInfo(){
        return studentInfo;
    }

    public AppVersionInfo getVersionInfo()
    {
        synchronized (INSTANCE)
        {
            return versionInfo;
        }
    }

    /**
     * 通过BookId获得一个Bitmap
     * @param bookId bookId
     * @return 对应的Bitmap，没有则返回null
     */
    public Bitmap findBitmap(int bookId)
    {
        for (BookInfo bookInfo : getBookInfos())
        {
            boolean b1 = bookInfo.getBookId() == bookId;
            boolean b2 = bookInfo.getBitmap() != null;
            // The first entry with a matching id and a non-null bitmap wins. An entry with the id
            // but no bitmap is skipped, so a later entry with the same id can still be returned.
            if (b1 & b2)
            {
                return bookInfo.getBitmap();
            }
        }
        return null;
    }

    public void setStudentInfo(StudentInfo studentInfo) {
        this.studentInfo = studentInfo;
    }

    public void setVersionInfo(AppVersionInfo versionInfo)
    {
        synchronized (INSTANCE)
        {
            this.versionInfo = versionInfo;
        }
    }

    /**
     * 设置用户的id
     * @param uid 用户id
     */
    public void setUid(int uid)
    {
        this.uid = uid;
    }


    /**
     * 获得从服务器读取数据的超时时长
     * @return 从服务器读取数据的超时时长
     */
    public int getReadTimeout()
    {
        return readTimeout;
    }

    /**
     * 获得与服务器连接的超时时长
     * @return 与服务器连接的超时时长
     */
    public int getConnectTimeout()
    {
        return connectTimeout;
    }

    /**
     * 重置状态
     */
    public void resetState() {
        // Clears the per-user state. accessToken, bookPath and bookUrl become empty strings rather
        // than null. The pending transition, timeouts and versionInfo are left unchanged. bookInfos is
        // cleared in place, so a list already obtained from getBookInfos is emptied too.
        accessToken = "";
        currentPage = 0;
        bookPath = "";
        bookUrl = "";
        studentInfo = null;
        uid = 0;
        bookshelf = null;
        bookInfos.clear();
    }

    /**
     * 获得用户id
     * @return 用户id
     */
    public int getUid()
    {
        return uid;
    }

    /**
     * 保存bookshelf页面转化成Map后的信息
     * @param bookshelf
     */
    public void setBookshelf(List<Map<String, Object>> bookshelf) {
        synchronized (INSTANCE) {
            this.bookshelf = bookshelf;
        }
    }

    /**
     * 获得书籍信息
     * @return 书籍信息
     */
    public List<Map<String, Object>> getBookshelf()
    {
        synchronized (INSTANCE)
        {
            return bookshelf;
        }
    }


    /**
     * Returns the live list, not a copy. Callers that add to it change what findBitmap searches.
     */
    public List<BookInfo> getBookInfos() {
        return bookInfos;

    }

    /**
     * 保存当前会话的access token，每个请求都会带上它
     * @param accessToken
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}

/*
 * Turns server JSON into app models and display text: a book's details into a BookInfo paired with
 * its image address, a chapter array into BookChapter objects, and page navigation and bookshelf
 * entries into string-keyed maps. Other helpers merge JSON arrays, format a timestamp in seconds
 * relative to now, and turn plain text into HTML. When a JSONException occurs, the parsing methods
 * return null instead of throwing, so callers must check for null. parseBookshelf also stores its
 * list in BookManager.INSTANCE, replacing the shelf held there.
 */
package app.book;

import android.annotation.SuppressLint;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookParser {

    /**
     * The methods keep no per-instance state, so this single shared object serves every caller.
     */
    public static BookParser INSTANCE = new BookParser();

    /**
     * 时间的格式
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 将时间格式化
     * @param timestamp 以秒为单位的时间戳
     * @return 格式化后的时间
     */
    public static String formatRelativeTime(long timestamp) {
        // timestamp is in seconds, so the current time is also reduced to seconds. For example, a delta
        // of 150 gives 2 minutes and 7200 gives 2 hours. From one day onward the full date is
        // shown. A timestamp in the future gives a negative delta and falls into the first case.
        long now = System.currentTimeMillis() / 1000 ;
        long delta = now - timestamp;
        // indicates an event considered to have occurred in the very recent
        // past (less than a minute ago)
        if (delta < 60) {
            return "刚刚";
        }
        // indicates an event that happened minutes ago (less than an hour ago)
        else if (delta < 3600) {
            // Integer division truncates, so a delta of 3599 still reports 59 minutes.
            return (int) (delta / 60) + "分钟前";
        }
        // indicates an event that happened at least an hour ago (but less than a day ago)
        else if (delta < 86400) {
            // This also truncates, so 86399 seconds reports 23 hours.
            return (int) (delta / 3600) + "小时前";
        }
        // indicates an event that happened at least a day ago
        else {
            // The seconds value is scaled back to milliseconds for Date and printed with the
            // shared pattern in the default time zone.
            return dateFormat.format(new Date(timestamp*1000));
        }
    }

    /**
     * 解析返回消息
     * @param json 服务器的返回消息
     * @return Pair，书籍信息和图片地址
     */
    public Pair<BookInfo, String> parseBookInfo( JSONObject json )
    {
        try
        {
            BookInfo result = new BookInfo();
            // All fields sit under the "data" object. A missing key or a wrong type anywhere below
            // throws JSONException, so a partly filled BookInfo is never returned.
            JSONObject resp = json.getJSONObject("data");
            result.setBookId(resp.getInt("book_id"));
            // 书名
            result.setName(resp.getString("name"));
            // 书的ISBN 编码
            result.setIsbn(resp.getString("ISBN"));
            // 作者
            result.setAuthor(resp.getString("author"));
            // 出版地点
            result.setPublish(resp.getString("publish"));
            // 书的下载地址
            result.setImage(resp.getString("image"));
            // 书的简介
            result.setDescription(resp.getString("description"));
            // 返回
            return new Pair<BookInfo, String>(result, resp.getString("image"));

        }
        catch (JSONException e)
        {
            // This is reached only after a JSONException; the stack trace is printed and the
            // caller gets null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析章节
     * @param sections json数据
     * @return 解析后的chapter数组
     */
    public ArrayList<BookChapter> parseChapters(JSONArray sections)
    {
        // Chapters are collected in the order of the input array, and an empty array yields an
        // empty list.
        ArrayList<BookChapter> result = new ArrayList<BookChapter>();
        try
        {
            //  通过解析数组得到对应的数据
            for (int i = 0; i < sections.length(); i  ++)
            {
                // Each element needs name, page_no and id, and page_no and id are read as ints.
                JSONObject section = sections.getJSONObject(i);
                result.add( new BookChapter(
                        section.getString("name"),
                        section.getInt("page_no"),
                        section.getInt("id")
                ));
            }
        }
        catch (Exception e)
        {
            // Any failure, including a null sections array or one malformed element, discards the
            // chapters read so far and returns null rather than a partial list.
            return null;
        }

        return result;
    }

    /**
     * 服务器传递过来的Hash键值对
     * @param json 集合
     * @return 解析出PageNo 和PageID，解析失败时为null
     */
    public Map<String, Object> parsePageNav(JSONObject json)
    {
        Map<String, Object> result = new HashMap<String, Object>();
        try
        {
            // All three of self, pre and next must be present objects; if one is missing, the call
            // throws and the whole map becomes null.
            JSONObject selfParams = json.getJSONObject("self");
            JSONObject preParams = json.getJSONObject("pre");
            JSONObject nextParams = json.getJSONObject("next");

            // getString turns a JSON null into the text "null", which is mapped to the Integer -1,
            // as is a literal "null" string. Any other value is stored as get returns it, so its
            // type follows the JSON. For example, {"page_no":null,"page_id":12} gives self_page_no
            // -1 and self_page_id 12.
            result.put("self_page_no", selfParams.getString("page_no").equals("null") ? -1 : selfParams.get("page_no"));
            result.put("self_page_id", selfParams.getString("page_id").equals("null") ? -1 : selfParams.get("page_id"));

            // The same null-to-minus-one rule applies to the pre and next entries.
            result.put("pre_page_no", preParams.getString("page_no").equals("null") ? -1 : preParams.get("page_no"));
            result.put("pre_page_id", preParams.getString("page_id").equals("null") ? -1 : preParams.get("page_id"));

            result.put("next_page_no", nextParams.getString("page_no").equals("null") ? -1 : nextParams.get("page_no"));
            result.put("next_page_id", nextParams.getString("page_id").equals("null") ? -1 : nextParams.get("page_id"));

        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // Setting the map to null means callers never see a map that is missing some of the
            // six keys.
            result = null;
        }
        return result;
    }

    /**
     * 合并两个JsonObject 数组：
     * ja1的元素放在头部，ja2的元素放在尾部
     * @param ja1 json数组
     * @param ja2 json数组
     * @return 合并后的数组
     */
    public JSONArray mergeJsonArrays(JSONArray ja1,JSONArray ja2){

        //使用StringBuffer对象将全部元素拼接成一串字符串，最后拼成完整的json数组的字符串形式
        StringBuffer stringBuffer=new StringBuffer();
        //JSONArray用来存储返回的json数组
        JSONArray ja;
        //遍历ja1将json元素取出放入sb中，当不是最后一个元素时添加","分隔符，方便后面直接用.insert添加"["
        try {
            // Every element of both arrays must be a JSONObject. Anything else fails the cast,
            // lands in the outer catch and makes the result null.
            for(int i=0,length=ja1.length();i<length;i++){
                JSONObject jo=(JSONObject) ja1.get(i);
                if(i==length-1){
                    stringBuffer.append(jo.toString());
                }else{
                    stringBuffer.append(jo.toString()).append(",");
                }
            }
            //遍历ja2将json元素取出放入stringBuffer中,ja1不为空时在第一个元素前添加","
            for(int i=0,length=ja2.length();i<length;i++){
                JSONObject jo=(JSONObject) ja2.get(i);
                // For example, ja1 [a,b] and ja2 [c] build "a,b" and then ",c", giving [a,b,c].
                // With ja1 empty no leading comma is written, and two empty arrays give "[]".
                if(i==0 && ja1.length()!=0){
                    stringBuffer.append(",");
                }
                if(i==length-1){
                    stringBuffer.append(jo.toString());
                }else{
                    stringBuffer.append(jo.toString()).append(",");
                }
            }
            //在"["，"]"分别添加前缀、后缀
            stringBuffer.insert(0,"[").append("]");
            //将数组的字符串形式转为json数组
            ja=new JSONArray(stringBuffer.toString());
            // This prints the merged array to standard output, and its own failure is swallowed so
            // it cannot affect the returned array.
            try {
                System.out.println("我输出的字符串到底哟没有++++++++++++++++++++++++"+ja.toString());
            } catch (Exception e) {
            }

        } catch (Exception e) {
            //当json转换异常时返回为空
            ja=null;
        }
        // The returned array is a fresh parse of the joined text, so it shares no objects with ja1
        // or ja2.
        return ja;
    }


    /**
     * 将服务器返回的bookshelf消息进行解析
     * @param json 仅仅是一个key为data的JsonObject
     * @return 解析片段的列表封装成Map，解析失败时为null
     */
    public List<Map<String ,Object>> parseBookshelf(JSONObject json)
    {

        List<Map<String, Object>> result = null;
        try
        {
            // Values are stored with mixed types: book_id, is_legal and is_point as strings (the
            // two flags as "true" or "false"), last_read as Long, page_id, status and new_count as
            // Integer, and the rest as strings.
            result = new ArrayList<>();
            // 获取bookshelf的数组
            JSONArray bookJsonArray = json.getJSONArray("data");
            // Every entry must carry all eleven keys, and a missing or mistyped one aborts the
            // whole parse.
            for (int i = 0; i < bookJsonArray.length(); i ++)
            {
                //根据下标i获取每一个JSONObject 对象
                JSONObject book = bookJsonArray.getJSONObject(i);
                //创建单个book的Map映射
                Map<String, Object> bookMap = new HashMap<String, Object>();

                // 解析每本书的id
                bookMap.put("book_id", String.valueOf(book.getInt("book_id")));
                // 解析每本书的名字
                bookMap.put("name", book.getString("name"));
                // 解析每本书的last_part
                bookMap.put("last_part", book.getString("last_part"));
                // 解析每本书的page
                bookMap.put("last_page", book.getString("last_page"));
                //解析最后一次阅读的时间
                bookMap.put("last_read", book.getLong("last_read"));
                // 页的id
                bookMap.put("page_id", book.getInt("page_id"));
                //解析每本书的status
                bookMap.put("status", book.getInt("status"));
                //解析每本书的is_legal
                bookMap.put("is_legal", String.valueOf(book.getBoolean("is_legal")));
                //解析每本书的publish
                bookMap.put("publish", String.valueOf(book.getString("publish")));
                //解析每本书的is_point
                bookMap.put("is_point", String.valueOf(book.getBoolean("is_point")));
                //解析每本书的new_count
                bookMap.put("new_count", book.getInt("new_count"));
                // 将每本书放入到result容器中
                result.add(bookMap);
            }


            //先将旧数据清掉
            BookManager.INSTANCE.setBookshelf(null);
            //重新赋值
            BookManager.INSTANCE.setBookshelf(result);

        }
        catch (JSONException e)
        {
            // The store into BookManager happens only after every entry has parsed, so a failure
            // leaves the previously held shelf untouched and returns null.
            e.printStackTrace();
            result = null;
        }
        return result;
    }


    /**
     * 处理服务器返回的点赞书籍的推荐数据
     * 将is_point字段是1的放在JsonArray前面，
     *
     * @param recommendArray 返回的点赞书籍的推荐数据 JsonArray
     * @param otherArray 返回的是关于父分类或者子分类的点赞书籍的推荐数据
     * @param flag 为is_point，决定元素是否放在头部
     * @return 返回的得到的是关于flag字段是1的在头部的列表，解析失败时为null
     */
    public JSONArray mergeFlaggedFirst(JSONArray recommendArray,
                               JSONArray otherArray,
                               String flag)
    {

        JSONArray mergeJsonArray = new JSONArray();
        // This array collects the output when both inputs have elements.
        JSONArray recommendJsonArray = new JSONArray();
        JSONArray otherJsonArray = new JSONArray();
        try
        {
            // 如果recommendArray数组不为空，otherArray数组为空
            if ( recommendArray.length() != 0 & otherArray.length() == 0)
            {
                // When one side is empty, the other input array itself is returned, not a copy,
                // and its order is left as it is.
                mergeJsonArray =  recommendArray;
            }
            // 如果recommendArray数组为空，otherArray数组不为空
            else if (recommendArray.length() == 0 & otherArray.length() != 0)
            {
                mergeJsonArray = otherArray;
            }
            // 如果recommendArray数组为空，otherArray数组为空
            else if (recommendArray.length() == 0 & otherArray.length() == 0)
            {
                mergeJsonArray = new JSONArray();
            }
            // 两个数组都不为空
            else
            {
                // Only the leading run of elements whose flag field is 1 is moved. Index 0 is read
                // each time because the moved element is removed from the caller's array, and the
                // first element whose flag is not 1 stops the loop. A missing or non-numeric flag
                // throws, which makes the result null.
                for (int i = 0, length = recommendArray.length(); i < length; i ++)
                {
                    JSONObject jsonObject = recommendArray.getJSONObject(0);
                    if (jsonObject.getInt(flag) == 1)
                    {
                        recommendJsonArray.put(recommendJsonArray.length(), jsonObject);
                        recommendArray.remove(0);
                    }
                    else
                    {
                        break;
                    }
                }

                // The same leading run is taken from otherArray and appended after
                // recommendArray's run.
                for (int i = 0, length = otherArray.length(); i < length; i ++)
                {
                    JSONObject jsonObject = otherArray.getJSONObject(0);
                    if (jsonObject.getInt(flag) == 1)
                    {
                        recommendJsonArray.put(recommendJsonArray.length(), jsonObject);
                        otherArray.remove(0);
                    }
                    else
                    {
                        break;
                    }
                }
                System.out.println("+++"+recommendJsonArray.toString());
                // Whatever remains is appended in its original order, recommendArray's remainder
                // before otherArray's, so later flagged elements stay where they were. For
                // example, flags r[1,1,0,1] and o[1,0] give r1,r2,o1,r3,r4,o2.
                for (int i = 0; i < recommendArray.length(); i ++)
                {
                    recommendJsonArray.put(recommendJsonArray.length(), recommendArray.get(i));
                }
                for (int i = 0; i < otherArray.length(); i ++)
                {
                    recommendJsonArray.put(recommendJsonArray.length(), otherArray.get(i));
                }
                mergeJsonArray =  recommendJsonArray;
            }
        } catch (JSONException e) {
            // Elements moved before the failure have already been removed from the input arrays,
            // which stay shortened.
            e.printStackTrace();
            mergeJsonArray = null;
        }
        return mergeJsonArray;

    }

    /**
     * 将文本中的换行替换为&lt;br/&gt;，空格替换为&amp;nbsp
     * @param text 原文本
     * @return 替换后的文本
     */
    public String toHtmlText( String text )
    {
        // Only '\n' and ' ' are replaced; other characters, including '<' and '&', pass through
        // unchanged. For example, "a b\nc" becomes "a&nbspb<br/>c". A null text throws
        // NullPointerException.
        String result = "";
        for (int i = 0; i < text.length(); i++) {
            if(text.charAt(i) == '\n')
            {
                // Only the newline character is matched, so in a carriage-return-plus-newline pair
                // the carriage return is copied through before the <br/>.
                result += "<br/>";
            }
            else if ((text.charAt(i) == ' '))
            {
                result += "&nbsp";
            }
            else
            {
                result += text.charAt(i);
            }
        }
        // An empty text returns the empty string.
        return result;
    }

}

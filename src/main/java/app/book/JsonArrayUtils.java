/*
 * Compares an integer field across JSON objects in arrays, reading it with optInt so that a
 * missing key counts as 0.
 */
package app.book;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonArrayUtils {

    /**
     * 统计JSONArray中key值与最后一个元素相同的元素数目
     * @param array json数组
     * @param key 关键字
     * @return 相同key值元素的数目
     */
    public static int countSameKey(JSONArray array,String key){
        int same=0;
        int length=array.length();
        // An empty array makes optJSONObject return null, so this line throws
        // NullPointerException. For example, key values [3,5,5] set lastValue to 5 and return 2.
        int lastValue=array.optJSONObject(length-1).optInt(key);
        for(int i=0;i<length;i++){
            JSONObject jsonObject=array.optJSONObject(i);
            if(jsonObject.optInt(key)==lastValue){
                same++;
            }
        }
        return same;
    }

    /**
     * 从arr2中移除key值与arr1中某个元素相同的元素
     * @param arr1 数组1
     * @param arr2 数组2
     * @param key json元素中的字段
     * @return 移除后的arr2
     */
    public static JSONArray removeSameKey(JSONArray arr1,JSONArray arr2,String key){
        int len2= arr2.length();
        // arr2 is changed in place and also returned. For example, arr1 keys [1] and arr2 keys
        // [1,2,1] leave arr2 as [2].
        for(int i= arr1.length()-1;i>=0;i--){
            JSONObject jsonObject=arr1.optJSONObject(i);
            int value=jsonObject.optInt(key);
            for(int j=0;j<arr2.length();j++){
                JSONObject jsonObject1=arr2.optJSONObject(j);
                int value1=jsonObject1.optInt(key);
                if(value1==value){
                    arr2.remove(j);
                    // 移除后后面的元素前移，需要重新检查当前下标
                    j--;
                }
            }
        }
        return arr2;
    }

}

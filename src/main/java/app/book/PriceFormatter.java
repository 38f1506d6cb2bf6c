/*
 * Converts a price given in hundredths as a digit string into a decimal string with two places.
 */
package app.book;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public class PriceFormatter {

    /**
     * 将Strng类型的价格进行格式化后，转为String类型
     * @param price 价格
     * @return String类型的格式化之后的价格
     */
    public static String formatPrice(String price){
        String formatted="";
        //价格规则
        Pattern pattern=Pattern.compile("^[1-9][0-9]*");
        // Only positive integers without a leading zero match. So "1234" gives "12.34" and "100"
        // gives "1.00", while "0", "-5" or "12.5" return the empty string.
        boolean isOk=pattern.matcher(price).matches();
        if(isOk){
            //将价格转化成BigDecimal类型的
            BigDecimal bigDecimal=new BigDecimal(price);
            //除以100，保留小数两位
            formatted=bigDecimal.divide(new BigDecimal(100)).setScale(2).toString();
        }else {
            System.out.println("参数格式不正确!");
        }
        return formatted;
    }


}

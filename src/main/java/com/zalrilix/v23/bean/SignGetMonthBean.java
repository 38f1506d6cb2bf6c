package com.zalrilix.v23.bean;

import java.util.List;

/**
 * Reply of GET /v3/users/sign_dates?month=yyyy-MM: the signed dates of that month.
 */
public class SignGetMonthBean {

    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private List<String> dates;

        public List<String> getDates() {
            return dates;
        }
    }
}

/*
 * Reply holder with code and message at the top and the sign-in data nested below; every field has
 * a getter and no setter.
 */
package com.zalrilix.v23.bean;

import java.util.List;

/**
 * Reply of GET /v3/users/sign_info: score, today's status (1 = signed), days in a row, signed dates.
 */
public class SignGetBean {

    private int code;
    private String message;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private int score;
        /**
         * Compared with 1 by callers to tell whether today is signed.
         */
        private int status;
        private int nums;
        /**
         * The dates are kept as the strings that were sent; nothing here parses them.
         */
        private List<String> dates;

        public int getScore() {
            return score;
        }

        public int getStatus() {
            return status;
        }

        public int getNums() {
            return nums;
        }

        public List<String> getDates() {
            return dates;
        }
    }
}

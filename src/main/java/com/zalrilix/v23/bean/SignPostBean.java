package com.zalrilix.v23.bean;

import java.util.List;

/**
 * Reply of POST /v3/users/sign: the new score, days in a row, the points this sign-in gave and the
 * signed dates.
 */
public class SignPostBean {

    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private int score;
        private int nums;
        private int sign_score;
        private List<String> sign_dates;

        public int getScore() {
            return score;
        }

        public int getNums() {
            return nums;
        }

        public int getSign_score() {
            return sign_score;
        }

        public List<String> getSign_dates() {
            return sign_dates;
        }
    }
}

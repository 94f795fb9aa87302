/*
 * Models the launch-image reply as a result object whose startImg string names the image for the
 * start screen.
 */
package com.bs.flt.Bean;

/**
 * 启动图片返回
 */
public class WelcomeBaseBean {
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private String startImg;

        public String getStartImg() {
            return startImg;
        }
    }
}

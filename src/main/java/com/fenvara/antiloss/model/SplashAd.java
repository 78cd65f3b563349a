/*
 * Describes one splash-screen ad: how long it shows, a remark, a url, a date range held as two
 * strings and a screen label. It has getters and setters and a toString for logging.
 */
package com.fenvara.antiloss.model;

public class SplashAd{
    private int duration;
    private String remark;
    private String url;
    /**
     * The dates are kept as text. Nothing here parses them or checks that dateFrom comes before
     * dateTo.
     */
    private String dateFrom;
    private String dateTo;
    private String screen;

    public SplashAd() {
        super();
    }

    public String getRemark() {
        return remark;
    }

    public void setDuration(int d) {this.duration = d;}

    public void setRemark(String remark) {this.remark = remark;}

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }

    public int getDuration() {return duration;}

    public void setScreen(String scr) {this.screen = scr;}

    public String getScreen() {return screen;}

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Splash（");
        sb.append("screen:").append(screen).append("；");
        sb.append("remark:").append(remark).append("；");
        sb.append("url:").append(url).append("；");
        sb.append("dateFrom:").append(dateFrom).append("；");
        sb.append("dateTo:").append(dateTo).append("；");
        sb.append("duration:").append(duration).append("）");
        return sb.toString();
    }
}

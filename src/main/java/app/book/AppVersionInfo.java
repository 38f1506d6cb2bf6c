/*
 * Holds the version data a server sends about the app, read from a JSON object by parse, together
 * with the running version passed in. Both version strings are stored upper-cased, so "1.0.a"
 * becomes "1.0.A".
 */
package app.book;

import org.json.JSONObject;

public class AppVersionInfo {

    private String appName; // 服务器传过来的app名称
    private String updateUrl; // 下载链接
    private String currentVersion; // 当期那版本号
    private String serverVersion; // 服务器版本号
    private String updateInfo; // 升级信息
    private int forceUpdate; // 是否强制更新1强制0不强制


    /**
     *解析版本信息
     */
    public void parse(JSONObject jsonObject, String currentVersion) {
        // currentVersion must not be null, or toUpperCase throws.
        this.currentVersion = currentVersion.toUpperCase();
        this.appName = jsonObject.optString("appname");
        // When the server omits serverVersion, it falls back to the current version, so the two
        // then match. Other missing string keys become empty strings, and a missing isForceUpdate
        // becomes 0, which means no forced update.
        this.serverVersion = jsonObject.optString("serverVersion", this.currentVersion).toUpperCase();
        this.forceUpdate = jsonObject.optInt("isForceUpdate", 0);
        this.updateUrl = jsonObject.optString("updateUrl");
        this.updateInfo = jsonObject.optString("updateInfo");
    }

    public String getServerVersion() {
        return this.serverVersion;
    }

    public String getUpdateUrl() {
        return this.updateUrl;
    }

    public String getCurrentVersion() {
        return this.currentVersion;
    }

    public int getForceUpdate(){
        return forceUpdate;
    }

    /**
     * Writes every field, updateInfo included, as name:value pairs joined by commas.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("appName:").append(appName)
                .append(",")
                .append("currentVersion:")
                .append(currentVersion).append(",")
                .append("serverVersion:").append(this.serverVersion)
                .append(",").append("isForceUpdate:")
                .append(this.forceUpdate).append(",").append("updateUrl:")
                .append(this.updateUrl).append(",")
                .append("updateInfo:").append(updateInfo);
        return buffer.toString();
    }

}

/*
 * Stand-in of the platform's period-close check result (host platform, not rebuilt): success flag,
 * messages, and the view and serialized filter that list the offending records.
 */
package kd.bos.ext.fi.fcm;

import java.util.List;

public class CheckResult {
    private Boolean isSuccess;
    private List<String> messages;
    private String onlineViewId;
    private String onlineQueryParams;

    public Boolean getIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(Boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public String getOnlineViewId() {
        return onlineViewId;
    }

    public void setOnlineViewId(String onlineViewId) {
        this.onlineViewId = onlineViewId;
    }

    public String getOnlineQueryParams() {
        return onlineQueryParams;
    }

    public void setOnlineQueryParams(String onlineQueryParams) {
        this.onlineQueryParams = onlineQueryParams;
    }
}

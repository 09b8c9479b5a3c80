/*
 * Holds one received notification as a header, a body and a receive time, with plain getters and
 * setters; being Serializable, it can be written with Java serialization.
 */
package pellatec.kaskoandroid.utils;

import java.io.Serializable;
import java.util.Date;

public class NotificationMessage implements Serializable {
    private String header;
    private Date receiveTime;
    private String body;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public Date getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(Date receiveTime) {
        this.receiveTime = receiveTime;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}

/*
 * Serializable data holder for one receiver: its id, name, send type and receiver type. Unlike the
 * integer types the activity compares ReceiverInfo against, receiver_type here is kept as a
 * String. The id and send type are boxed Integers, so they read as null until set.
 */
package com.priberel.taskmsg.ui.renxin;

import java.io.Serializable;

public class ReceiversBean implements Serializable {
    private Integer receiver_id;
    private String receiver_type;
    private String receiver_name;
    private Integer send_type;

    public Integer getReceiver_id() {
        return receiver_id;
    }

    public void setReceiver_id(Integer receiver_id) {
        this.receiver_id = receiver_id;
    }

    public String getReceiver_type() {
        return receiver_type;
    }

    public void setReceiver_type(String receiver_type) {
        this.receiver_type = receiver_type;
    }

    public String getReceiver_name() {
        return receiver_name;
    }

    public void setReceiver_name(String receiver_name) {
        this.receiver_name = receiver_name;
    }

    public Integer getSend_type() {
        return send_type;
    }

    public void setSend_type(Integer send_type) {
        this.send_type = send_type;
    }
}

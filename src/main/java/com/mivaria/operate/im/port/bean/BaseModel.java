package com.mivaria.operate.im.port.bean;

/**
 * One stored row: its database id and its payload.
 */
public class BaseModel {
    public long id;
    public Object data;

    public BaseModel() {
    }

    public BaseModel(long id, Object data) {
        this.id = id;
        this.data = data;
    }

    public long getId() {
        return id;
    }

    public Object getData() {
        return data;
    }

    /**
     * Drops the payload once it has been sent.
     */
    public void clear() {
        data = null;
    }
}

/*
 * Narrows BaseModel to a runtime-log row: getEvent casts the stored payload back, so data must
 * hold a PBThee.Event or be null.
 */
package com.mivaria.operate.im.port.bean;

import com.mivaria.operate.im.message.PBThee;

/**
 * A runtime-log event row of the log table.
 */
public class LogModel extends BaseModel {

    public LogModel() {
    }

    public LogModel(long id, PBThee.Event event) {
        super(id, event);
    }

    public PBThee.Event getEvent() {
        return (PBThee.Event) data;
    }

    public void setEvent(PBThee.Event event) {
        this.data = event;
    }
}

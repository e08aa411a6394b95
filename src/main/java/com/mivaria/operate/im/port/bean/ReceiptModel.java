/*
 * Narrows BaseModel to a receipt row: getEvent casts the payload back to PBThee.Event, and returns
 * null once BaseModel.clear has run.
 */
package com.mivaria.operate.im.port.bean;

import com.mivaria.operate.im.message.PBThee;

/**
 * A message-receipt event row of the receipt table.
 */
public class ReceiptModel extends BaseModel {

    public ReceiptModel() {
    }

    public ReceiptModel(long id, PBThee.Event event) {
        super(id, event);
    }

    public PBThee.Event getEvent() {
        return (PBThee.Event) data;
    }

    public void setEvent(PBThee.Event event) {
        this.data = event;
    }
}

/*
 * Static helpers for reporting. One strips chosen fields from a message before it is reported, one
 * clears stored models whose ids are in a given set, and one gzip-compresses a byte payload.
 */
package com.mivaria.operate.im.port.model.report;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.BaseModel;
import com.mivaria.operate.support.Misc;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class ReportHelper {
    public static PBThee.Message excludeFields(PBThee.Message message, Set<String> fields) {
        // With no names given, the same message instance is returned; otherwise only id, time,
        // from, to, type and body are recognized, and other names are ignored.
        if (fields == null || fields.isEmpty()){
            return message;
        }
        PBThee.Message.Builder msgBuilder = message.toBuilder();
        if (containsField(fields, "id")){
            msgBuilder.clearId();
        }
        if (containsField(fields, "time")){
            msgBuilder.clearTime();
        }
        if (containsField(fields, "from")){
            msgBuilder.clearFrom();
        }
        if (containsField(fields, "to")){
            msgBuilder.clearTo();
        }
        if (containsField(fields, "type")){
            msgBuilder.clearType();
        }
        if (containsField(fields, "body")){
            msgBuilder.clearBody();
        }
        return msgBuilder.build();
    }

    public static boolean containsField(Set<String> fields, String key){
        if (fields == null || fields.isEmpty()){
            return false;
        }
        // A linear scan with equals gives the same answer as fields.contains(key) for sets of
        // strings.
        for (String field : fields){
            if (key.equals(field)){
                return true;
            }
        }
        return false;
    }

    public static void clearModels(List<? extends BaseModel> models, HashSet<Long> ids) {
        // A model is cleared only when its data is non-null and its id is in ids; every other
        // model is left unchanged.
        for (BaseModel model : models) {
            if (model.getData() == null) {
                continue;
            }
            if (!ids.contains(model.getId())) {
                continue;
            }
            model.clear();
        }
    }

    public static byte[] gzip(byte[] data) {
        // Any exception leaves this empty array as the result, so callers get zero bytes rather
        // than an error.
        byte[] result = new byte[0];
        GZIPOutputStream gzos = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            gzos = new GZIPOutputStream(bos);
            gzos.write(data);
            // finish writes the gzip trailer before the bytes are read; without it the output
            // would be truncated.
            gzos.finish();
            result = bos.toByteArray();
        } catch (Exception ignore) {
        } finally {
            Misc.close(gzos);
        }
        return result;
    }
}

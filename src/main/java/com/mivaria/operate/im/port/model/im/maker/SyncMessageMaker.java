/*
 * Pulls offline messages for private, broadcast and group conversations in one encrypted protobuf
 * request, using the cursors the caller supplies. The Builder collects credentials and cursors and
 * copies them into a new maker. As a Callable, call() can run on an executor: it first checks
 * there is something to sync, then calls requestSync() to send the request and unwrap the reply,
 * and finally flattens the messages into one SyncMessageData list with per-kind flags. requestSync
 * returns null on any failure, and call turns that into an empty result.
 */
package com.mivaria.operate.im.port.model.im.maker;

import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.model.im.IMLogger;
import com.mivaria.operate.im.port.model.provider.UrlProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.ByteArrayRequest;
import com.mivaria.operate.support.security.AES;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 同步会话消息组装工具类
 */
public class SyncMessageMaker implements Callable<SyncMessageMaker.SyncMessageData> {

    // 应用编号
    public String appId;
    // 应用秘钥
    public String appSecret;
    // 用户ID
    public String uid;
    // 秘钥
    public String token;
    // 业务环境
    public String env;
    // 私信游标
    public String privateSeq;
    // 广播游标
    public String broadcastSeq;
    // 群聊游标
    public List<Map.Entry<String, String>> groupSeqs;

    /**
     * 构建器
     */
    public static Builder builder() {
        // A fresh Builder starts with every field null, so call() returns null unless at least one
        // cursor or group list is set.
        return new Builder();
    }

    /**
     * 拉取离线消息
     */
    public final PBThee.SyncResp requestSync() {
        // Returns the decoded sync response, or null on any failure: a non-zero result code, a
        // protobuf parse error, a cursor that is not a decimal long, a null appSecret or any other
        // exception, all of which are only logged.
        try {
            PBThee.SyncReq.Builder builder = PBThee.SyncReq.newBuilder();
            // The request header carries appId, env, uid and token.
            PBHeaderMaker headerMaker = new PBHeaderMaker(appId, env, uid, token);
            builder.setHeader(headerMaker.make());
            // A cursor section is added only when its string is non-empty; for example privateSeq
            // "120" becomes end sequence 120, while null or "" leaves the private section out
            // entirely.
            if (!TextUtils.isEmpty(privateSeq)) {
                PBThee.SyncReq.Private.Builder privateBuild = PBThee.SyncReq.Private.newBuilder();
                privateBuild.setEndSeq(Long.parseLong(privateSeq));
                builder.setPrivate(privateBuild);
            }
            if (!TextUtils.isEmpty(broadcastSeq)) {
                PBThee.SyncReq.Broadcast.Builder broadcastBuild = PBThee.SyncReq.Broadcast.newBuilder();
                broadcastBuild.setEndSeq(Long.parseLong(broadcastSeq));
                builder.setBroadcast(broadcastBuild);
            }
            // Each entry becomes one Group in list order, with the key as group id and the value
            // parsed as max sequence; a non-numeric value aborts the whole request through the
            // generic catch.
            if (groupSeqs != null && groupSeqs.size() > 0) {
                for (Map.Entry<String, String> entry : groupSeqs) {
                    PBThee.SyncReq.Group.Builder groupBuild = PBThee.SyncReq.Group.newBuilder();
                    groupBuild.setId(entry.getKey());
                    groupBuild.setMaxSeq(Long.parseLong(entry.getValue()));
                    builder.addGroup(groupBuild);
                }
            }
            PBThee.SyncReq syncReq = builder.build();
            // The serialized request is AES-encrypted with appSecret's bytes in the platform
            // default charset, and the encrypted bytes are sent as an octet-stream body.
            byte[] body = AES.encrypt(syncReq.toByteArray(), appSecret.getBytes());
            AlLog.v("sync params: %s", syncReq.getHeader());
            // The reply is a Result envelope; its data bytes are parsed as a SyncResp only when
            // the code number is 0.
            PBThee.Result getSyncResult = PBThee.Result.parseFrom(new ByteArrayRequest(UrlProvider.getSyncUrl())
                    .body(body)
                    .header("Content-Type", "application/octet-stream")
                    .header("App-Id", appId)
                    .execute()
                    .data());
            IMLogger.info("sync result: %s, %s", getSyncResult.getCode(), getSyncResult.getMessage());
            if (getSyncResult.getCode().getNumber() == 0) {
                return PBThee.SyncResp.parseFrom(getSyncResult.getData());
            } else {
                IMLogger.error(getSyncResult.getMessage());
                IMLogger.logException(new Exception("The class of session request error"));
            }
        } catch (InvalidProtocolBufferException e) {
            IMLogger.error("response of protobuf parse error, reason=%s", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            IMLogger.error("sync_message request error, reason=%s", e.getMessage());
        }
        return null;
    }

    /**
     * 返回结果
     */
    @Override
    public SyncMessageData call() {
        // Returns null when there is nothing to ask for: both cursors are null and the group list
        // is null or empty. An empty-string cursor passes this check, but requestSync then leaves
        // it out of the request.
        if (privateSeq == null && broadcastSeq == null ) {
            if (groupSeqs == null) {
                return null;
            } else if (groupSeqs.size() == 0){
                return null;
            }
        }

        SyncMessageData data = new SyncMessageData();
        data.messages = new ArrayList<>();

        // A failed request yields an empty result, with false flags and an empty list, unlike the
        // null above that means nothing needed syncing.
        PBThee.SyncResp sResp = requestSync();
        if (sResp == null) {
            return data;
        }
        // 处理私信消息
        PBThee.SyncResp.Private sPrivate = sResp.getPrivate();
        // Messages are appended private first, then broadcast, then each group in response order;
        // hasPrivate comes from the private section's complete field.
        List<PBThee.Message> pMessages = sPrivate.getMessageList();
        data.hasPrivate = sPrivate.getComplete();
        data.messages.addAll(pMessages);

        // 处理广播消息
        PBThee.SyncResp.Broadcast sBroadcast = sResp.getBroadcast();
        List<PBThee.Message> bMessages = sBroadcast.getMessageList();
        data.hasBroadcast = sBroadcast.getFlag();
        data.messages.addAll(bMessages);

        // 处理群聊消息
        List<PBThee.SyncResp.Group> gMessages = sResp.getGroupList();
        // hasGroup stays false when the response lists no groups.
        data.hasGroup = false;
        for (PBThee.SyncResp.Group g : gMessages ) {
            List<PBThee.Message> gChat = g.getMessageList();
            data.hasGroup = sBroadcast.getFlag();
            data.messages.addAll(gChat);
        }

        return data;
    }

    /**
     * 拉取消息的结果返回类
     */
    public static class SyncMessageData {
        // 私信同步标记
        public boolean hasPrivate;
        // 广播同步标记
        public boolean hasBroadcast;
        // 群聊同步标记
        public boolean hasGroup;
        // 消息列表
        public List<PBThee.Message> messages;
    }

    /**
     * 同步会话构建器
     */
    public static class Builder {
        public String appId;
        public String appSecret;
        public String uid;
        public String token;
        public String env;
        public String privateSeq;
        public String broadcastSeq;
        public List<Map.Entry<String, String>> groupSeqs;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        /**
         * 设置用户标识和秘钥
         */
        public Builder setUidAndToken(String uid, String token) {
            this.uid = uid;
            this.token = token;
            return this;
        }

        public Builder env(String env) {
            this.env = env;
            return this;
        }

        public Builder privateSeq(String privateSeq) {
            this.privateSeq = privateSeq;
            return this;
        }

        public Builder broadcastSeq(String broadcastSeq) {
            this.broadcastSeq = broadcastSeq;
            return this;
        }

        public Builder groupSeqs(List<Map.Entry<String, String>> groupSeqs) {
            this.groupSeqs = groupSeqs;
            return this;
        }

        public SyncMessageMaker build() {
            // Each field is copied into a new maker; the groupSeqs list reference is shared, so
            // later changes to that list also change what the maker sends.
            SyncMessageMaker maker = new SyncMessageMaker();
            maker.appId = appId;
            maker.appSecret = appSecret;
            maker.uid = uid;
            maker.token = token;
            maker.env = env;
            maker.privateSeq = privateSeq;
            maker.broadcastSeq = broadcastSeq;
            maker.groupSeqs = groupSeqs;
            return maker;
        }
    }

}

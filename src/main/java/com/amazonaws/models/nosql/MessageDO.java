/*
 * Carries one message of the DynamoDB table Messages as a plain mutable bean, with userId as hash
 * key and msgId as range key. Fields are read and written directly, without Realm storage. date is
 * a boxed Double and may be null, while toAnswer and support are primitives that stay false until
 * set.
 */
package com.amazonaws.models.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

@DynamoDBTable(tableName = "Messages")
public class MessageDO {
    private String _userId;
    private String _msgId;
    private boolean _toAnswer;
    private boolean _support;
    private String _sender;
    private String _msg;
    private Double _date;

    /**
     * Boxed, so an unset date stays null rather than becoming 0.
     */
    @DynamoDBAttribute(attributeName = "date")
    public Double getDate() {
        return _date;
    }

    @DynamoDBAttribute(attributeName = "msg")
    public String getMsg() {
        return _msg;
    }

    @DynamoDBAttribute(attributeName = "msgId")
    @DynamoDBRangeKey(attributeName = "msgId")
    public String getMsgId() {
        return _msgId;
    }

    @DynamoDBAttribute(attributeName = "sender")
    public String getSender() {
        return _sender;
    }

    /**
     * The primitive booleans use a get prefix, and the annotation names the attribute explicitly.
     */
    @DynamoDBAttribute(attributeName = "support")
    public boolean getSupport() {
        return _support;
    }

    @DynamoDBAttribute(attributeName = "toAnswer")
    public boolean getToAnswer() {
        return _toAnswer;
    }

    /**
     * Hash key; together with msgId it forms the full item key, so the same msgId under two
     * different users gives two separate items.
     */
    @DynamoDBAttribute(attributeName = "userId")
    @DynamoDBHashKey(attributeName = "userId")
    public String getUserId() {
        return _userId;
    }

    public void setDate(final Double _date) {
        this._date = _date;
    }

    public void setMsg(final String _msg) {
        this._msg = _msg;
    }

    public void setMsgId(final String _msgId) {
        this._msgId = _msgId;
    }

    public void setSender(final String _sender) {
        this._sender = _sender;
    }

    public void setSupport(final boolean _support) {
        this._support = _support;
    }

    public void setToAnswer(final boolean _toAnswer) {
        this._toAnswer = _toAnswer;
    }

    public void setUserId(final String _userId) {
        this._userId = _userId;
    }

}

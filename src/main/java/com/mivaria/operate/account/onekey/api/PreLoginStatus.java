package com.mivaria.operate.account.onekey.api;

/**
 * Outcome of the number prefetch: code 0 when the phone can log in with one key, its operator
 * ("CM", "CU", "CT", or "UN" when unknown), the operator type (0 cmcc, 1 cucc, 2 ctcc, 3 unknown)
 * and the masked phone number.
 */
public class PreLoginStatus {

    /**
     * All fields are final: each prefetch makes a new status, so a reference kept across a
     * prefetch keeps the old values.
     */
    public final long code;
    public final String operator;
    public final int operatorType;
    public final String maskedPhone;

    public PreLoginStatus(long code, String operator, int operatorType, String maskedPhone) {
        this.code = code;
        this.operator = operator;
        this.operatorType = operatorType;
        this.maskedPhone = maskedPhone;
    }

    @Override
    public String toString() {
        return "PreLoginStatus{" + code + ", " + operator + ", " + operatorType + ", " + maskedPhone + "}";
    }
}

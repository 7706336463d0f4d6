/*
 * Generic server reply envelope: a status code and a payload of type T, filled by Gson.
 */
package com.belnono.tws.durk.model;

public class BaseReponse<T> {
    public int code;
    public T data;

    @Override
    public String toString() {
        return "BaseReponse{code=" + code + ", data=" + data + "}";
    }
}

package com.tapsdk.tapad.internal.net.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Type token for generic targets: subclass it anonymously, e.g. new JsonType&lt;List&lt;Ad&gt;&gt;() {}.
 */
public abstract class JsonType<T> {

    final Type type;

    protected JsonType() {
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}

/*
 * Subclassing keeps the generic Map type available to Gson. The constructor's bridge argument is
 * ignored.
 */
package app.webbridge2;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * 布尔值映射类型令牌，用于Gson反序列化。
 * 该类定义了字符串到布尔值的映射结构。
 */
public class BooleanMapToken extends TypeToken<Map<String, Boolean>> {
    public BooleanMapToken(EBookBridge bridge) {}
}

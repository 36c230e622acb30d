package com.melvelin.bluetooth;

/**
 * Check errCode, where 0 means Success, before reading data.
 */
public interface OnEventListener {
    /**
     * 调用时,通过callback方式异步返回结果
     *
     * @param result 调用结果,错误码 + 错误信息 + 返回值
     */
    void Invoke(InvokeResult result);
}

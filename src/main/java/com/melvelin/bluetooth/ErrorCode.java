/*
 * Lists the results the Bluetooth layer reports, each pairing a numeric code with a Chinese
 * description. InvokeResult copies both into its errCode and errMsg fields.
 */
package com.melvelin.bluetooth;

public enum ErrorCode {
    Success(0, "ok"),
    // 错误信息
    AlreadyConnect(-1, "已连接"),
    NotInit(10000, "未初始化蓝牙适配器"),
    NotAvailable(10001, "当前蓝牙适配器不可用"),
    NotDevice(10002, "没有找到指定设备"),
    ConnectionFail(10003, "连接失败"),
    NoService(10004, "没有找到指定服务"),
    NoCharacteristic(10005, "没有找到指定特征"),
    NoConnection(10006, "当前连接已断开"),
    PropertyNotSupport(10007, "当前特征不支持此操作"),
    SystemError(10008, "其余所有系统上报的异常"),
    SystemNotSupport(10009, "Android 系统特有，系统版本低于 4.3 不支持 BLE"),
    OperateTimeOut(10012, "连接超时"),
    InvalidData(10013, "连接 deviceId 为空或者是格式不正确");

    private final int code;
    private final String description;

    ErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Returns the code boxed, and InvokeResult unboxes it into an int.
     */
    public Integer getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The text labels the description as message.
     */
    @Override
    public String toString() {
        return "ErrorCode{" +
                "code=" + code +
                ", message='" + description + '\'' +
                '}';
    }
}

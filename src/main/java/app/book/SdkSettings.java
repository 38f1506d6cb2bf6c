/*
 * Two mutable static fields that any class in the package can read or set, shared process-wide.
 */
package app.book;

/**
 * 统计SDK的设置：debug时打印异常；有上报配置时DeviceMonitor.start才创建Reporter
 */
class SdkSettings {

    static boolean debug;

    static Object config;
}

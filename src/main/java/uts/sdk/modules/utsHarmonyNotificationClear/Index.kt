package uts.sdk.modules.utsHarmonyNotificationClear

/**
 * 清理鸿蒙通知的入口，Android 端为空实现。
 */
val clearHarmonyNotifications: () -> Unit = {}

/**
 * 供 JS 端调用的清理入口。
 */
fun clearHarmonyNotificationsByJs() {
    // Has no effect here, since clearHarmonyNotifications is an empty lambda.
    clearHarmonyNotifications()
}
